/*
 * Keeps a foreground service running for a caregiver while a caregiver token is stored, and raises
 * call, emergency and message notifications. onCreate registers four notification channels on API
 * 26 and later, and starts a HandlerThread whose handler runs pollRunnable. onStartCommand routes
 * intents by action: show or clear an incoming call, queue a poll, or stop. Otherwise it shows the
 * keep-alive notification and queues a poll. pollCaregiverInbox notifies the newest unseen senior
 * message after a stored sequence number. Call state lives in ringtonePlayer and
 * activeCallSessionId; progress lives in the luna_family_keep_alive preferences.
 */
package com.talrabex.mobile.luna_family;

import polling.PollRunnable;

import compat.NotificationHelper;

import kotlin.collections.EmptyList;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import model.ChannelSetup;
import model.EmergencyAlert;
import model.IncomingCall;
import model.InboxMessage;
import model.InboxPage;

import api.CaregiverApi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.SessionFlags;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

import notifications.BigTextStyle;
import notifications.NotificationBuilder;

public final class FamilyKeepAliveService extends Service {
    /**
     * Looping ringtone for the incoming call. showIncomingCall sets it, and stopRingtone releases
     * and nulls it.
     */
    public MediaPlayer ringtonePlayer;
    /**
     * Created in onCreate and quit in onDestroy. pollHandler runs on its looper, and both fields
     * are null after onDestroy, which is why every use checks pollHandler for null.
     */
    public HandlerThread pollThread;
    public Handler pollHandler;
    /**
     * Every post of this runnable first removes any pending copy, so at most one waits in the
     * queue.
     */
    public final PollRunnable pollRunnable = new PollRunnable(2, this);

    /**
     * Android vibration patterns alternate wait and vibrate times in milliseconds, starting with a
     * wait. Calls vibrate twice for 700 ms with a 300 ms gap. Messages vibrate twice for 250 ms
     * with a 120 ms gap. Emergencies vibrate three times for 900 ms with 250 ms gaps, 3200 ms in
     * all.
     */
    public static final long[] CALL_VIBRATION_PATTERN = {0, 700, 300, 700};
    public static final long[] MESSAGE_VIBRATION_PATTERN = {0, 250, 120, 250};
    public static final long[] EMERGENCY_VIBRATION_PATTERN = {0, 900, 250, 900, 250, 900};

    /**
     * Session id of the call on screen. showIncomingCall compares against it so the session is
     * saved only when it changes; clearIncomingCall resets it.
     */
    public String activeCallSessionId;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported, so no binder is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched on every version, but used only to create channels on API 26 and later, where
        // channels exist.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each alerting channel gets the system default sound for its kind, with matching
            // audio attributes: ringtone for calls, alarm for emergencies, notification for
            // messages.
            Uri callSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes callAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            Uri emergencySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            AudioAttributes emergencyAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            Uri messageSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes messageAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            ChannelSetup.ensure();
            NotificationChannel keepAliveChannel = NotificationHelper.keepAliveChannel();
            NotificationHelper.configureKeepAlive(keepAliveChannel);
            // The keep-alive channel is silenced so its persistent notification never sounds.
            NotificationHelper.setSilent(keepAliveChannel);
            manager.createNotificationChannel(keepAliveChannel);

            ChannelSetup.ensure();
            NotificationChannel callChannel = NotificationHelper.callChannel();
            NotificationHelper.setCallImportance(callChannel);
            NotificationHelper.setLightsEnabled(callChannel);
            callChannel.setSound(callSound, callAudioAttributes);
            NotificationHelper.setVibrationEnabled(callChannel);
            callChannel.setVibrationPattern(CALL_VIBRATION_PATTERN);
            // Android fixes a channel's sound and vibration once the channel exists, so changes to
            // these settings only reach devices where that channel id is not yet registered.
            manager.createNotificationChannel(callChannel);

            ChannelSetup.ensure();
            NotificationChannel emergencyChannel = NotificationHelper.emergencyChannel();
            NotificationHelper.setEmergencyImportance(emergencyChannel);
            NotificationHelper.setLightsEnabled(emergencyChannel);
            emergencyChannel.setSound(emergencySound, emergencyAudioAttributes);
            NotificationHelper.setVibrationEnabled(emergencyChannel);
            emergencyChannel.setVibrationPattern(EMERGENCY_VIBRATION_PATTERN);
            manager.createNotificationChannel(emergencyChannel);

            ChannelSetup.ensure();
            NotificationChannel messageChannel = NotificationHelper.messageChannel();
            NotificationHelper.setMessageImportance(messageChannel);
            NotificationHelper.setLightsEnabled(messageChannel);
            messageChannel.setSound(messageSound, messageAudioAttributes);
            NotificationHelper.setVibrationEnabled(messageChannel);
            messageChannel.setVibrationPattern(MESSAGE_VIBRATION_PATTERN);
            manager.createNotificationChannel(messageChannel);
        }

        // A dedicated thread with its own looper keeps everything posted to pollHandler off the
        // main thread.
        this.pollThread = new HandlerThread("nova-care-poll");
        this.pollThread.start();
        Looper looper = this.pollThread.getLooper();
        this.pollHandler = new Handler(looper);
    }

    @Override
    public void onDestroy() {
        // The ringtone is stopped and the call notification removed before the poll thread is torn
        // down.
        clearIncomingCall();
        if (this.pollHandler != null) {
            this.pollHandler.removeCallbacks(this.pollRunnable);
        }
        if (this.pollThread != null) {
            // quitSafely still delivers messages already due and drops delayed ones; the
            // removeCallbacks above has already dropped any queued poll.
            this.pollThread.quitSafely();
        }
        this.pollThread = null;
        this.pollHandler = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which Android passes when it restarts a sticky service, falls through to
        // the default branch below.
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            switch (action) {
                case "com.talrabex.mobile.luna_family.ALERT_INCOMING_CALL":
                    String callSessionId = intent.getStringExtra("luna_session_id");
                    // A call without a session id is ignored, without starting the foreground
                    // notification.
                    if (callSessionId == null || StringsKt.isBlank(callSessionId)) return START_STICKY;
                    // Each path that keeps the service running calls startForeground, which
                    // Android requires soon after a startForegroundService call.
                    startKeepAliveForeground();

                    String seniorName = intent.getStringExtra("luna_senior_name");
                    if (seniorName == null) {
                        seniorName = "Senior";
                    }

                    String callMode = intent.getStringExtra("luna_call_mode");
                    if (callMode == null) {
                        callMode = "audio";
                    }

                    IncomingCall incomingCall = new IncomingCall(callSessionId, seniorName, callMode, "senior");
                    showIncomingCall(incomingCall);
                    return START_STICKY;

                case "com.talrabex.mobile.luna_family.CLEAR_INCOMING_CALL":
                    clearIncomingCall();
                    return START_STICKY;

                case "com.talrabex.mobile.luna_family.POLL_NOW":
                    startKeepAliveForeground();
                    if (this.pollHandler != null) {
                        // Removing first means repeated poll requests replace one another instead
                        // of stacking in the queue.
                        this.pollHandler.removeCallbacks(this.pollRunnable);
                        this.pollHandler.post(this.pollRunnable);
                    }
                    return START_STICKY;

                case "com.talrabex.mobile.luna_family.STOP_KEEP_ALIVE":
                    clearIncomingCall();
                    if (this.pollHandler != null) {
                        this.pollHandler.removeCallbacks(this.pollRunnable);
                    }
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    // START_NOT_STICKY keeps Android from recreating the service after this
                    // explicit stop.
                    return START_NOT_STICKY;
            }
        }

        // Without a token, startKeepAliveForeground has already called stopSelf, so the system is
        // told not to recreate the service.
        if (!startKeepAliveForeground()) return START_NOT_STICKY;
        if (this.pollHandler != null) {
            this.pollHandler.removeCallbacks(this.pollRunnable);
            this.pollHandler.post(this.pollRunnable);
        }
        // START_STICKY makes Android recreate the service after it is killed, re-entering here
        // with a null intent.
        return START_STICKY;
    }

    /** Shows the keep-alive notification; stops the service and returns false when no caregiver token is stored. */
    public final boolean startKeepAliveForeground() {
        // Same preference file and key that BootCompletedReceiver checks; a blank token is treated
        // like a missing one.
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        String token = prefs.getString("flutter.luna_caregiver_token", null);
        if (token == null || StringsKt.isBlank(token)) {
            token = null;
        }
        if (token == null) {
            stopSelf();
            return false;
        }
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every call.
        // SINGLE_TOP brings MainActivity forward without stacking a new copy when it is already on
        // top.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilder builder = new NotificationBuilder(this, "luna_family_keep_alive");
        builder.notification.icon = 2131165287;
        builder.contentTitle = NotificationBuilder.prepareText("Nova Care");
        builder.contentText = NotificationBuilder.prepareText("En veille — appels, alertes et messages");
        // Ongoing plus only-alert-once lets every start path call this again: notification 4101 is
        // replaced in place without alerting a second time.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.priority = Notification.PRIORITY_LOW;
        builder.contentIntent = openPendingIntent;
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");

        startForeground(4101, notification);
        return true;
    }

    /** Fetches new inbox entries and notifies about the latest unseen message from a senior. */
    public final void pollCaregiverInbox(String apiUrl, String jwtToken) {
        InboxPage inboxPage;
        // Returns without fetching when SessionFlags.isDisabled is set.
        if (SessionFlags.isDisabled) return;

        SharedPreferences keepAlivePrefs = getSharedPreferences("luna_family_keep_alive", MODE_PRIVATE);
        // -1 means this service has never stored a sequence; only then is the Flutter-side value
        // used, defaulting to 0. Example: nothing stored here and 12 on the Flutter side gives
        // after_seq=12.
        int afterSeq = keepAlivePrefs.getInt("last_caregiver_inbox_seq", -1);
        if (afterSeq < 0) {
            SharedPreferences flutterPrefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            afterSeq = flutterPrefs.getInt("flutter.luna_caregiver_inbox_seq", 0);
        }

        String inboxUrl = apiUrl + "/api/v1/caregiver/inbox?after_seq=" + afterSeq;
        JSONArray inboxArray = CaregiverApi.getJsonArray(inboxUrl, jwtToken);

        // A null array keeps afterSeq as the latest sequence, so nothing is saved below and the
        // next poll asks again from the same point.
        if (inboxArray == null) {
            inboxPage = new InboxPage(afterSeq, EmptyList.INSTANCE);
        } else {
            ArrayList<InboxMessage> messages = new ArrayList<>();
            int maxSeq = afterSeq;
            int length = inboxArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = inboxArray.optJSONObject(i);
                if (item == null) continue;

                // maxSeq grows for every object item, including other event types and messages
                // later dropped for a blank id, so the stored sequence moves past them too. An
                // item without inbox_seq counts as 0.
                int seq = item.optInt("inbox_seq", 0);
                if (seq > maxSeq) maxSeq = seq;

                String type = item.optString("type");
                if (!Intrinsics.areEqual(type, "family_message")) continue;

                JSONObject payload = item.optJSONObject("payload");
                // A missing payload becomes an empty object whose optString values are empty
                // strings, so the blank message-id check below drops the item.
                if (payload == null) payload = new JSONObject();

                String messageId = payload.optString("message_id");
                Intrinsics.checkNotNull(messageId);
                if (StringsKt.isBlank(messageId)) continue;

                String seniorId = item.optString("senior_id");
                Intrinsics.checkNotNullExpressionValue(seniorId, "optString(...)");

                // The Senior default applies only when the key is absent; a blank name is replaced
                // when the notification is built.
                String seniorName = item.optString("senior_name", "Senior");
                Intrinsics.checkNotNullExpressionValue(seniorName, "optString(...)");

                String text = payload.optString("text");
                Intrinsics.checkNotNullExpressionValue(text, "optString(...)");

                String authorType = payload.optString("author_type");
                Intrinsics.checkNotNullExpressionValue(authorType, "optString(...)");

                String authorName = payload.optString("author_name", "Senior");
                Intrinsics.checkNotNullExpressionValue(authorName, "optString(...)");

                messages.add(new InboxMessage(seq, seniorId, seniorName, messageId, text, authorType, authorName));
            }
            inboxPage = new InboxPage(maxSeq, messages);
        }

        List<InboxMessage> listMessages = (List<InboxMessage>) inboxPage.messages;
        InboxMessage latestSeniorMessage = null;
        // Walks from the newest entry backwards and takes the first senior-authored message whose
        // id differs from the last one notified. Example: with m1 from a senior followed by m2
        // from the caregiver and no stored id, m1 is chosen.
        ListIterator<InboxMessage> it = listMessages.listIterator(listMessages.size());
        while (it.hasPrevious()) {
            InboxMessage msg = it.previous();
            if (Intrinsics.areEqual(msg.authorType, "senior")) {
                String lastKnownMessageId = getSharedPreferences("luna_family_keep_alive", MODE_PRIVATE).getString("last_message_id", null);
                if (!Intrinsics.areEqual(msg.messageId, lastKnownMessageId)) {
                    latestSeniorMessage = msg;
                    break;
                }
            }
        }

        // At most one message notification per poll. It always uses id 4104, so a newer message
        // replaces the previous one on screen.
        if (latestSeniorMessage != null) {
            String displayName = latestSeniorMessage.seniorName;
            if (StringsKt.isBlank(displayName)) displayName = "Senior";

            String bodyText = latestSeniorMessage.text;
            if (StringsKt.isBlank(bodyText)) bodyText = "Nouveau message reçu";

            Intent msgIntent = new Intent(this, MainActivity.class);
            msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            msgIntent.putExtra("luna_alert_type", "family_message");
            msgIntent.putExtra("luna_senior_id", latestSeniorMessage.seniorId);
            msgIntent.putExtra("luna_message_id", latestSeniorMessage.messageId);

            // The request code comes from the message id's hash. Different messages therefore get
            // separate PendingIntents, and FLAG_UPDATE_CURRENT only rewrites extras when two
            // hashes coincide.
            PendingIntent msgPendingIntent = PendingIntent.getActivity(this, latestSeniorMessage.messageId.hashCode(), msgIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationBuilder msgBuilder = new NotificationBuilder(this, "luna_family_messages_v1");
            msgBuilder.notification.icon = 2131165287;
            msgBuilder.contentTitle = NotificationBuilder.prepareText("Message de " + displayName);
            msgBuilder.contentText = NotificationBuilder.prepareText(bodyText);
            BigTextStyle bigTextStyle = new BigTextStyle(0);
            bigTextStyle.bigText = NotificationBuilder.prepareText(bodyText);
            msgBuilder.setStyle(bigTextStyle);
            msgBuilder.notification.tickerText = NotificationBuilder.prepareText("Message reçu");
            msgBuilder.category = "msg";
            msgBuilder.priority = Notification.PRIORITY_HIGH;
            msgBuilder.visibility = Notification.VISIBILITY_PUBLIC;
            msgBuilder.clearDefaults();
            msgBuilder.notification.vibrate = MESSAGE_VIBRATION_PATTERN;
            msgBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            msgBuilder.notification.when = System.currentTimeMillis();
            msgBuilder.autoCancel = true;
            msgBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            msgBuilder.contentIntent = msgPendingIntent;

            Notification msgNotification = msgBuilder.build();
            Intrinsics.checkNotNullExpressionValue(msgNotification, "build(...)");

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.notify(4104, msgNotification);

            // Saved after notifying, so the next poll does not show the same message again.
            getSharedPreferences("luna_family_keep_alive", MODE_PRIVATE).edit().putString("last_message_id", latestSeniorMessage.messageId).apply();
        }

        int latestSeq = inboxPage.latestSeq;
        // The stored sequence only moves forward. Example: afterSeq 12 with items at 13 and 15
        // stores 15, and the next request asks for after_seq=15.
        if (latestSeq > afterSeq) {
            getSharedPreferences("luna_family_keep_alive", MODE_PRIVATE).edit().putInt("last_caregiver_inbox_seq", latestSeq).apply();
        }
    }

    public final void showIncomingCall(IncomingCall call) {
        // Any mode other than video, including the audio default, gets the plain call title.
        boolean isVideo = Intrinsics.areEqual(call.mode, "video");
        String title = isVideo ? "Appel vidéo entrant" : "Appel entrant";
        String body = call.seniorName + " vous appelle";

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("luna_alert_type", "incoming_call");
        intent.putExtra("luna_session_id", call.sessionId);

        // The request code comes from the session id's hash, which keeps the PendingIntents of
        // different calls apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, call.sessionId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilder builder = new NotificationBuilder(this, "luna_family_calls_v2");
        builder.notification.icon = 2131165287;
        builder.contentTitle = NotificationBuilder.prepareText(title);
        builder.contentText = NotificationBuilder.prepareText(body);
        builder.notification.tickerText = NotificationBuilder.prepareText(title);
        builder.category = "call";
        builder.priority = Notification.PRIORITY_MAX;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        builder.clearDefaults();
        builder.notification.vibrate = CALL_VIBRATION_PATTERN;
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        builder.notification.when = System.currentTimeMillis();
        builder.autoCancel = true;
        // Ongoing and not auto-cancelling, the call notification stays until clearIncomingCall
        // cancels id 4102. Its full-screen intent opens MainActivity with the session id.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, false);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
        builder.contentIntent = pendingIntent;
        builder.fullScreenIntent = pendingIntent;
        builder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);

        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.notify(4102, notification);

        // Repeated alerts for the same call write last_call_session only once.
        if (!Intrinsics.areEqual(this.activeCallSessionId, call.sessionId)) {
            this.activeCallSessionId = call.sessionId;
            getSharedPreferences("luna_family_keep_alive", MODE_PRIVATE).edit().putString("last_call_session", call.sessionId).apply();
        }

        MediaPlayer ringtone = this.ringtonePlayer;
        // A ringtone already playing is left running, so a repeat alert, even for another session,
        // does not restart it.
        if (ringtone != null && ringtone.isPlaying()) return;

        // Releases any leftover player that is not playing before a new one is made.
        stopRingtone();
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Falls back to the actual default ringtone; if that is also null, the call is shown
        // without the looping ringtone.
        if (ringtoneUri == null) {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        }
        if (ringtoneUri == null) return;

        try {
            MediaPlayer player = new MediaPlayer();
            // Stored at once, so that stopRingtone in the catch block releases a player that fails.
            this.ringtonePlayer = player;
            player.setDataSource(getApplicationContext(), ringtoneUri);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setLooping(true);
            // prepare blocks until the source is ready. Looping keeps it ringing until
            // stopRingtone runs from clearIncomingCall or onDestroy.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w("NovaCareKeepAlive", "Unable to play incoming call ringtone", e);
            stopRingtone();
        }
    }

    public final void showEmergencyAlert(EmergencyAlert emergencyAlert) {
        boolean requiresResponse = emergencyAlert.requiresResponse;
        // requiresResponse changes only the wording of the title and body; every other setting of
        // the alert is the same.
        String title = requiresResponse ? "Alerte prioritaire — à vous de répondre" : "Alerte prioritaire";
        String body = requiresResponse ? emergencyAlert.seniorName + " a besoin de vous maintenant" : emergencyAlert.seniorName + " a déclenché une alerte";

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("luna_alert_type", "emergency");
        intent.putExtra("luna_session_id", emergencyAlert.sessionId);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, emergencyAlert.sessionId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilder builder = new NotificationBuilder(this, "luna_family_emergencies_v2");
        builder.notification.icon = 2131165287;
        builder.contentTitle = NotificationBuilder.prepareText(title);
        builder.contentText = NotificationBuilder.prepareText(body);
        builder.notification.tickerText = NotificationBuilder.prepareText(title);
        builder.category = "alarm";
        builder.priority = Notification.PRIORITY_MAX;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        builder.clearDefaults();
        builder.notification.vibrate = EMERGENCY_VIBRATION_PATTERN;
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        builder.notification.when = System.currentTimeMillis();
        builder.autoCancel = true;
        // Unlike the call notification, this one cancels itself when tapped and has no looping
        // ringtone. Its id, 4103, is fixed, so a new alert replaces the previous one.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = pendingIntent;
        builder.fullScreenIntent = pendingIntent;
        builder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);

        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.notify(4103, notification);
    }

    public final void clearIncomingCall() {
        stopRingtone();
        // Only the in-memory session is forgotten; last_call_session stays in preferences.
        this.activeCallSessionId = null;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.cancel(4102);
    }

    public final void stopRingtone() {
        // stop and release sit in separate try blocks, so release still runs when stop throws for
        // a player whose setup failed in showIncomingCall.
        try {
            MediaPlayer ringtone = this.ringtonePlayer;
            if (ringtone != null) {
                ringtone.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            MediaPlayer ringtone = this.ringtonePlayer;
            if (ringtone != null) {
                ringtone.release();
            }
        } catch (Exception ignored) {
        } finally {
            // The field is cleared even if release throws, so a second call finds no player and
            // does nothing.
            this.ringtonePlayer = null;
        }
    }
}
