/*
 * Hosts the Flutter engine and registers Dispatcher on CHANNEL, handing it this activity as the
 * holder of call-audio and tone state. Tones loop through Runnables posted on the main-thread
 * handler: each repeater plays a burst and reposts itself for as long as its generator field is
 * non-null. The stop methods end a loop by removing its callbacks and then releasing and nulling
 * the generator. The incoming ring also has a timeout Runnable that calls
 * stopIncomingCallRingtone, and every released resource is nulled so that a repeated stop does
 * nothing.
 */
package com.talrabex.mobile.luna_family;

import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import app.call.Dispatcher;

import java.util.function.Supplier;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Flutter activity; the Dart side reaches the native calls, tones and keep-alive service through
 * {@link #CHANNEL}, whose calls {@link Dispatcher} handles with the state held here.
 */
public class MainActivity extends FlutterActivity {
    /**
     * The Dart side and AppHost both deliver calls on this name, so changing it cuts them off from
     * the handler.
     */
    public static final String CHANNEL = "com.talrabex.mobile.luna_family/native";

    /** Audio state from before configureVoiceCallAudio, null while nothing is saved. */
    public Integer savedAudioMode;
    public Boolean savedSpeakerphoneOn;
    public Integer savedVoiceCallVolume;

    /**
     * The handler is bound to the main looper, so the repeaters and the timeout all run on the
     * main thread, one at a time.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The repeaters read these fields on every run, so nulling one stops its loop after the
     * current burst.
     */
    public ToneGenerator ringtoneTone;
    public ToneGenerator outgoingTone;
    public Vibrator ringtoneVibrator;
    /**
     * This is set only after play succeeded, so releaseRingtone stops only a ringtone that
     * actually started.
     */
    private Ringtone systemRingtone;

    /** Plays a ring burst every 2 s while {@link #ringtoneTone} is set. */
    public final Runnable ringtoneRepeater = toneRepeater(() -> ringtoneTone, 1000, 2000L);

    /** Plays a ringback burst every 4 s while {@link #outgoingTone} is set. */
    public final Runnable outgoingToneRepeater = toneRepeater(() -> outgoingTone, 1500, 4000L);

    /**
     * The Runnable is kept in a field because removeCallbacks matches by identity, and each
     * evaluation of a method reference can yield a new object.
     */
    public final Runnable ringtoneTimeout = this::stopIncomingCallRingtone;

    /**
     * Plays a TONE_SUP_RINGTONE burst of burstMs and reposts itself periodMs later; the ring gives
     * 1000 ms of tone and 1000 ms of silence per 2 s cycle, the ringback 1500 ms of tone and 2500
     * ms of silence per 4 s.
     */
    private Runnable toneRepeater(Supplier<ToneGenerator> generator, int burstMs, long periodMs) {
        return new Runnable() {
            @Override
            public void run() {
                ToneGenerator tone = generator.get();
                if (tone != null) {
                    tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, burstMs);
                    // Posting this same instance, the object the field holds, lets removeCallbacks
                    // on that field cancel the next burst.
                    handler.postDelayed(this, periodMs);
                }
            }
        };
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Registering the handler here ties the channel to this engine's messenger, which
        // AppHost.call delivers through.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler(new Dispatcher(1, this));
    }

    /** Takes transient audio focus on the music stream that the tones play on. */
    public void prepareToneAudio(AudioManager manager) {
        // With a null listener, later focus changes are not reported back to the activity.
        manager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Plays the default ringtone; false when there is none or it can't start. */
    public boolean startSystemRingtone() {
        try {
            // Any exception from the lookup or from play ends in false instead of reaching the
            // caller.
            Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone == null) {
                return false;
            }
            ringtone.play();
            systemRingtone = ringtone;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void releaseRingtone() {
        // Both branches null their field after releasing it, so a second call does nothing.
        if (systemRingtone != null) {
            systemRingtone.stop();
            systemRingtone = null;
        }
        if (ringtoneTone != null) {
            ringtoneTone.release();
            ringtoneTone = null;
        }
    }

    public void stopIncomingCallRingtone() {
        // The pending repeater and timeout are removed first, so neither can run after the
        // resources are gone.
        handler.removeCallbacks(ringtoneRepeater);
        handler.removeCallbacks(ringtoneTimeout);
        releaseRingtone();
        if (ringtoneVibrator != null) {
            ringtoneVibrator.cancel();
            ringtoneVibrator = null;
        }
    }

    public void stopOutgoingCallTone() {
        // The callbacks go before the generator is released, and the generator is then nulled, so
        // any stray run stops at its null check.
        handler.removeCallbacks(outgoingToneRepeater);
        if (outgoingTone != null) {
            outgoingTone.release();
            outgoingTone = null;
        }
    }
}
