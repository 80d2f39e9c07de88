/*
 * The start: runs the app under Robolectric, which stands in for Android, with the caregiver API
 * stand-in. It plays the host's part only: it delivers the Dart side's method calls on the app's
 * channel, hands every service start that the app asks for to the keep-alive service, runs the
 * loopers, and reports replies, notifications and the service's state. It adds no behaviour to the app.
 */
package host;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import caregiver.CaregiverApiServer;

import com.talrabex.mobile.luna_family.FamilyKeepAliveService;
import com.talrabex.mobile.luna_family.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's runner supplies the simulated Android environment, and the whole session runs
 * inside the single test method run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * The application Robolectric created for this test; preferences, broadcasts and notifications
     * all go through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;
    /**
     * Set on the first service start and kept after the service stops, so serviceState can tell
     * "stopped" from "not started".
     */
    public FamilyKeepAliveService service;
    /**
     * Non-null only while a service instance is alive; settle nulls it after stopSelf, so the next
     * start builds a fresh instance.
     */
    private ServiceController<FamilyKeepAliveService> serviceController;
    /**
     * The notifications that the last changes call reported, keyed by id; the next call diffs
     * against them.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * Counts every start command so that each one gets a new start id (1, 2, 3 and so on), as
     * Android hands them out.
     */
    private int startId;

    public static void main(String[] args) {
        // Running the class through JUnitCore gives it Robolectric's runner, so the host can start
        // as a plain program; the exit code is 0 only when the run passed.
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Reads commands from standard input until it ends; README.md lists them. */
    @Test
    public void run() throws Exception {
        // The defaults apply when the system properties are unset: the stub data file and port
        // 8787.
        CaregiverApiServer server = new CaregiverApiServer(
                Paths.get(System.getProperty("caregiver.data", "stubs/caregiver/data.json")),
                Integer.getInteger("caregiver.port", 8787));
        System.out.println("caregiver API stand-in at " + server.url());
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The split keeps at most three words, so a pref value keeps its inner spaces: "pref
            // flutter.k a b" sets key flutter.k to "a b".
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "pref":
                    // A pref line with no value passes null, which removes the key.
                    pref(words[1], words.length > 2 ? words[2] : null);
                    break;
                case "boot":
                    broadcast("android.intent.action.BOOT_COMPLETED");
                    break;
                case "wait":
                    advance(Integer.parseInt(words[1]));
                    break;
                default:
                    // Any other first word is a method name, and the rest of the line, if present,
                    // must be a single JSON object, for example: ping {"id":1}.
                    String arguments = line.trim().substring(words[0].length()).trim();
                    System.out.println(call(words[0], arguments.isEmpty() ? null : new JSONObject(arguments)));
            }
            // After every command the host prints the notification diff and then the service
            // state, so the output for each command ends with a "service:" line.
            changes().forEach(System.out::println);
            System.out.println("service: " + serviceState());
        }
        server.stop();
    }

    /** Builds MainActivity through its lifecycle, as Android starts the app. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Delivers a method call on the app's channel as the Dart side does, then runs the host's part. */
    public String call(String method, Object arguments) {
        // The reply is held in an array so that the anonymous Result can write it; it stays "no
        // reply" if the handler has not answered by the time settle returns.
        String[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().deliver(
                MainActivity.CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = "success " + result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error " + errorCode + " " + errorMessage;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        // Settling after delivery lets work that the handler posted, and any service it started,
        // run before the reply is read.
        settle();
        return reply[0];
    }

    /** Sets, or with a null value removes, a String as the Dart side's shared preferences do. */
    public void pref(String key, String value) {
        // commit writes synchronously, so the next command already sees the value; keys need the
        // Dart side's "flutter." prefix, because PollRunnable reads them under that prefix.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public void broadcast(String action) {
        // Receivers run only when the main looper idles, which settle does.
        app.sendBroadcast(new Intent(action));
        settle();
    }

    /** Lets that much time pass, a second at a time, so that timed posts and polls run. */
    public void advance(int seconds) {
        // Time moves one second at a time so that each step's starts and polls are handled before
        // the next step; "wait 30" runs a 15 s poll twice.
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            settle();
        }
    }

    /** Runs what Android would: pending starts go to the service, then the loopers run until idle. */
    public void settle() {
        // The first idle runs what the call or broadcast posted, and that work may queue service
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (serviceController == null) {
                // onCreate runs once per instance; later starts reuse the same instance.
                serviceController = Robolectric.buildService(FamilyKeepAliveService.class, intent).create();
                service = serviceController.get();
            }
            // Each start uses flags 0 and the next start id, as a plain startService would.
            serviceController.withIntent(intent).startCommand(0, ++startId);
            // A service that called stopSelf is destroyed straight away, as Android would do after
            // the start.
            if (shadowOf(service).isStoppedBySelf()) {
                serviceController.destroy();
                serviceController = null;
            }
        }
        if (serviceController != null) {
            // The service polls on its own thread's looper, which Robolectric does not run by
            // itself.
            shadowOf(service.pollThread.getLooper()).idle();
        }
        // A second main idle runs what the poll thread posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notifications posted or cancelled since the last call, one line each. */
    public List<String> changes() {
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.put(posted.getId(), posted.getNotification());
        }
        List<String> lines = new ArrayList<>();
        now.forEach((id, notification) -> {
            // Notifications are compared by identity, so an id counts as posted again whenever the
            // manager holds a different Notification object for it than at the last call.
            if (shown.get(id) != notification) {
                lines.add("posted " + id + " " + notification.getChannelId() + " \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        });
        // These are ids reported before that are now absent.
        shown.keySet().stream().filter(id -> !now.containsKey(id)).forEach(id -> lines.add("cancelled " + id));
        shown.clear();
        shown.putAll(now);
        return lines;
    }

    public String serviceState() {
        if (service == null) {
            return "not started";
        }
        if (serviceController == null) {
            return "stopped";
        }
        // The state is "foreground" only when startForeground got a nonzero id and the service has
        // not left the foreground since.
        return shadowOf(service).isForegroundStopped() || shadowOf(service).getLastForegroundNotificationId() == 0
                ? "running" : "foreground";
    }
}
