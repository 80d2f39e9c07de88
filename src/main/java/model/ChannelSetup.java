/*
 * Guards notification-channel creation by failing fast on devices below API 26.
 */
package model;

import android.os.Build;

public final class ChannelSetup {
    private ChannelSetup() {}

    /** Notification channels exist from API 26 on; building one earlier is a caller's error. */
    public static void ensure() {
        // VERSION_CODES.O is 26, so API 25 and older throw here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalStateException("Notification channels need API 26");
        }
    }
}
