package app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;

import caregiver.CaregiverApiServer;

import host.AppHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app, driven through MainActivity's channel as the Dart side drives it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String MESSAGE =
            "{'inbox_seq': %d, 'type': 'family_message', 'senior_id': 's', 'senior_name': '%s',"
                    + " 'payload': {'message_id': '%s', 'text': 'Bonjour', 'author_type': '%s'}}";

    private final AppHost host = new AppHost();
    private Path data;
    private CaregiverApiServer server;

    @Before
    public void start() throws Exception {
        data = Files.createTempFile("caregiver", ".json");
        serve("[" + String.format(MESSAGE, 3, "Ana", "m-1", "senior") + "]", "[{'session_id': 'e1', 'senior_name': 'Ana'}]");
        server = new CaregiverApiServer(data, 0);
        host.launch();
        host.pref("flutter.luna_caregiver_token", "t0k");
        host.pref("flutter.luna_api_url", server.url());
    }

    @After
    public void stop() throws Exception {
        server.stop();
        Files.delete(data);
    }

    private void serve(String inbox, String emergencies) throws Exception {
        Files.writeString(data, ("{'token': 't0k', 'inbox': " + inbox + ", 'emergencies': " + emergencies + "}").replace('\'', '"'));
    }

    private String changes() {
        return String.join("\n", host.changes());
    }

    private SharedPreferences keepAlivePrefs() {
        return host.app.getSharedPreferences("luna_family_keep_alive", Context.MODE_PRIVATE);
    }

    @Test
    public void startKeepAliveGoesForegroundAndPollsAtOnce() {
        assertEquals("success null", host.call("startKeepAlive", null));
        assertEquals("foreground", host.serviceState());
        assertEquals(4101, shadowOf(host.service).getLastForegroundNotificationId());
        String changes = changes();
        assertTrue(changes, changes.contains("posted 4101 luna_family_keep_alive \"Nova Care\""));
        assertTrue(changes, changes.contains("posted 4104 luna_family_messages_v1 \"Message de Ana\" \"Bonjour\""));
        assertTrue(changes, changes.contains("posted 4103 luna_family_emergencies_v2 \"Alerte prioritaire\" \"Ana a déclenché une alerte\""));
    }

    @Test
    public void withoutTokenTheServiceStopsItselfAndBootStartsNothing() {
        host.pref("flutter.luna_caregiver_token", " ");
        host.broadcast("android.intent.action.BOOT_COMPLETED");
        assertEquals("not started", host.serviceState());
        host.call("startKeepAlive", null);
        assertEquals("stopped", host.serviceState());
        assertEquals("", changes());
    }

    @Test
    public void bootBroadcastsStartTheServiceWhenATokenIsStored() {
        host.broadcast("android.intent.action.MY_PACKAGE_REPLACED");
        assertEquals("foreground", host.serviceState());
        assertTrue(changes().contains("posted 4101"));
    }

    @Test
    public void voiceCallAudioRaisesOnlyASilentVolumeAndResetRestoresIt() {
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        ShadowAudioManager shadowAudio = shadowOf(audio);
        shadowAudio.setStreamMaxVolume(7);
        audio.setStreamVolume(0, 0, 0);
        host.call("configureVoiceCallAudio", null);
        assertEquals(3, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(4, audio.getStreamVolume(0));
        host.call("configureVoiceCallAudio", null);
        assertEquals(Integer.valueOf(0), host.activity.savedVoiceCallVolume);

        assertEquals("success null", host.call("resetVoiceCallAudio", null));
        assertEquals(0, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(0, audio.getStreamVolume(0));
        assertNull(host.activity.savedAudioMode);

        shadowAudio.setStreamMaxVolume(1);
        host.call("configureVoiceCallAudio", null);
        assertEquals("floor of 1", 1, audio.getStreamVolume(0));
        host.call("resetVoiceCallAudio", null);
        audio.setStreamVolume(0, 1, 0);
        shadowAudio.setStreamMaxVolume(7);
        host.call("configureVoiceCallAudio", null);
        assertEquals("an audible volume is left as it is", 1, audio.getStreamVolume(0));
        assertNull(host.activity.savedVoiceCallVolume);
    }

    @Test
    public void incomingRingtoneVibratesAndStopsByItselfAfterAMinute() {
        assertEquals("success true", host.call("playIncomingCallRingtone", null));
        Vibrator vibrator = host.app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        boolean toneFallback = host.activity.ringtoneTone != null;
        host.advance(59);
        assertTrue(shadowOf(vibrator).isVibrating());
        host.advance(1);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(host.activity.ringtoneTone);
        if (toneFallback) {
            assertTrue(ShadowToneGenerator.getPlayedTones().size() >= 30);
        }
        host.call("playIncomingCallRingtone", null);
        assertEquals("success null", host.call("stopIncomingCallRingtone", null));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void outgoingToneRepeatsUntilStopped() {
        assertEquals("success true", host.call("playOutgoingCallTone", null));
        host.advance(8);
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("success null", host.call("stopOutgoingCallTone", null));
        host.advance(8);
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertNull(host.activity.outgoingTone);
    }

    @Test
    public void incomingCallAlertIsPostedAndCleared() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertEquals("success null", host.call("alertIncomingCall", Map.of("sessionId", " ", "seniorName", "Ana")));
        assertEquals("", changes());
        host.call("alertIncomingCall", Map.of("sessionId", "s1", "seniorName", "Ana", "callMode", "video"));
        assertTrue(changes().contains("posted 4102 luna_family_calls_v2 \"Appel vidéo entrant\" \"Ana vous appelle\""));
        int flags = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(4102).flags;
        int shown = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_HIGH_PRIORITY;
        assertEquals("ongoing, high priority, and not auto-cancelled despite autoCancel",
                shown, flags & (shown | Notification.FLAG_AUTO_CANCEL));
        host.call("alertIncomingCall", Map.of("sessionId", "s2"));
        assertTrue(changes().contains("posted 4102 luna_family_calls_v2 \"Appel entrant\" \"Senior vous appelle\""));
        assertEquals("s2", keepAlivePrefs().getString("last_call_session", null));
        assertEquals("the default ringtone can't be read here: each player is released", 2, players.size());
        players.forEach(player -> assertEquals(ShadowMediaPlayer.State.END, player.getState()));

        host.call("playIncomingCallRingtone", null);
        assertEquals("success null", host.call("clearIncomingCallAlert", null));
        assertEquals("cancelled 4102", changes());
        assertFalse(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void pollShowsEachSeniorMessageOnceAndMovesTheCursor() throws Exception {
        host.call("triggerPollNow", null);
        assertEquals(3, keepAlivePrefs().getInt("last_caregiver_inbox_seq", -1));
        assertEquals("m-1", keepAlivePrefs().getString("last_message_id", null));
        host.changes();

        // Older items are not served again, a caregiver's own message is skipped, and the cursor
        // still moves past it.
        serve("[" + String.format(MESSAGE, 2, "Old", "m-0", "senior") + ", " + String.format(MESSAGE, 5, "Me", "m-2", "caregiver") + "]", "[]");
        host.advance(15);
        assertEquals("", changes());
        assertEquals(5, keepAlivePrefs().getInt("last_caregiver_inbox_seq", -1));

        serve("[" + String.format(MESSAGE, 6, "Ana", "m-1", "senior") + "]", "[]");
        host.advance(15);
        assertEquals("the same message is not shown again", "", changes());

        serve("[" + String.format(MESSAGE, 7, "Jean", "m-3", "senior") + "]", "[]");
        host.advance(15);
        assertTrue(changes().contains("posted 4104 luna_family_messages_v1 \"Message de Jean\""));
    }

    @Test
    public void aRefusedOrFailingPollShowsNothingAndPollsAgain() throws Exception {
        host.pref("flutter.luna_caregiver_token", "wrong");
        host.call("triggerPollNow", null);
        assertEquals(List.of("posted 4101 luna_family_keep_alive \"Nova Care\" \"En veille — appels, alertes et messages\""), host.changes());
        assertEquals(-1, keepAlivePrefs().getInt("last_caregiver_inbox_seq", -1));

        host.pref("flutter.luna_caregiver_token", "t0k");
        serve("[]", "[1]");
        host.advance(15);
        serve("[]", "[{'session_id': 'e2', 'senior_name': 'Jean', 'requires_response': true}]");
        host.advance(15);
        assertEquals(List.of("posted 4103 luna_family_emergencies_v2 \"Alerte prioritaire — à vous de répondre\" \"Jean a besoin de vous maintenant\""), host.changes());
    }

    @Test
    public void stopKeepAliveClearsPreferencesAndStopsTheService() {
        host.call("startKeepAlive", null);
        host.changes();
        assertEquals("success null", host.call("stopKeepAlive", null));
        assertTrue(keepAlivePrefs().getAll().isEmpty());
        assertEquals("stopped", host.serviceState());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals("cancelled 4101", changes());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call("reboot", null));
    }

    @Test
    public void notificationIconResolves() {
        assertNotNull(host.app.getDrawable(0x7f070067));
    }
}
