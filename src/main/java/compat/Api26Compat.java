/*
 * Wraps two platform calls that exist only from API 26 on, so callers must check the SDK level
 * before using them.
 */
package compat;

import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;

/** Calls that exist from API 26 on. */
public final class Api26Compat {
    private Api26Compat() {}

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** A waveform that repeats from index 0. */
    public static VibrationEffect createWaveform(long[] timings) {
        // Timings alternate off and on, starting with off: {0, 500, 500} vibrates 500 ms, pauses
        // 500 ms and loops until cancelled.
        return VibrationEffect.createWaveform(timings, 0);
    }
}
