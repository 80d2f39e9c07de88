/*
 * Builds the four notification channels the service uses, each at default importance under a fixed
 * id, and provides setters that adjust a channel's importance, sound, lights and vibration.
 * Callers build a channel, apply the setters they need, and then register it. Android leaves a
 * registered channel's settings under the user's control, so a changed setter only takes effect
 * for a channel id that is new to the device.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The service's notification channels and their settings. */
public final class NotificationHelper {
    private NotificationHelper() {}

    /**
     * The ids are the keys the system files channels under; the names are the labels the user sees
     * in settings.
     */
    public static NotificationChannel keepAliveChannel() {
        return new NotificationChannel("luna_family_keep_alive", "Veille", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel callChannel() {
        return new NotificationChannel("luna_family_calls_v2", "Appels", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel emergencyChannel() {
        return new NotificationChannel("luna_family_emergencies_v2", "Alertes", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel messageChannel() {
        return new NotificationChannel("luna_family_messages_v1", "Messages", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** The keep-alive notification stays low and out of the launcher badge. */
    public static void configureKeepAlive(NotificationChannel channel) {
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
    }

    public static void setSilent(NotificationChannel channel) {
        // A null sound and null attributes mean the channel plays no sound.
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    /**
     * High importance is what lets notifications appear as heads-up; calls, emergencies and
     * messages each get it through their own setter.
     */
    public static void setCallImportance(NotificationChannel channel) {
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setEmergencyImportance(NotificationChannel channel) {
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setMessageImportance(NotificationChannel channel) {
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setLightsEnabled(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void setVibrationEnabled(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
