package util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class Util {
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;

    private Util() {}

    /** Converts microseconds to milliseconds; -9223372036854775807L, the unset time, stays as it is. */
    public static long usToMs(long timeUs) {
        return timeUs == -9223372036854775807L ? timeUs : timeUs / 1000;
    }

    /** Runs the runnable at once when called on the handler's own thread, else posts it there. */
    public static void postOrRun(Handler handler, Runnable runnable) {
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
