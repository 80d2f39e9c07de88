/*
 * Collects a notification's parts in public fields and in the wrapped Notification, and build
 * copies them into a Notification.Builder on the given channel. Flags are tracked in two masks:
 * setFlag records flags to set in notification.flags and flags to clear in clearedFlags. build
 * applies both masks after Notification.Builder has produced its own flags. prepareText is a
 * separate helper that callers can apply to text.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Gathers a notification's parts: {@link #notification} holds the fields set on it directly (icon,
 * ticker, vibration, when, flags, defaults, sound) and {@link #build()} makes the real notification on
 * the channel from all of them.
 */
public final class NotificationBuilder {
    /**
     * 5 * 1024 is 5120 characters, so a 6000-character text is cut to its first 5120.
     */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public String category;
    public int priority;
    public int visibility;
    public boolean autoCancel;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;

    private final Context context;
    private final String channelId;
    private BigTextStyle style;
    /**
     * These are the flags that setFlag last turned off; with autoCancel true and FLAG_AUTO_CANCEL
     * cleared here, the builder sets the flag and build then removes it.
     */
    private int clearedFlags;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts a text to the length that notifications keep. */
    public static CharSequence prepareText(CharSequence text) {
        // Null and short texts come back unchanged.
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    public void setFlag(int flag, boolean value) {
        // Each call moves the flag into exactly one mask, so the last call for a flag wins: set
        // then clear leaves it cleared, and clear then set leaves it set.
        if (value) {
            notification.flags |= flag;
            clearedFlags &= ~flag;
        } else {
            notification.flags &= ~flag;
            clearedFlags |= flag;
        }
    }

    public void setStyle(BigTextStyle style) {
        this.style = style;
    }

    public void clearDefaults() {
        // Zero means no default sound, vibration or lights, so only what setSound and vibrate give
        // applies.
        notification.defaults = 0;
    }

    public void setSound(Uri sound) {
        notification.sound = sound;
    }

    public Notification build() {
        // The two-argument Builder that takes a channel id exists from API 26 on.
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(notification.tickerText)
                .setCategory(category)
                .setPriority(priority)
                .setVisibility(visibility)
                .setDefaults(notification.defaults)
                .setVibrate(notification.vibrate)
                .setSound(notification.sound)
                .setWhen(notification.when)
                .setAutoCancel(autoCancel)
                .setContentIntent(contentIntent);
        if (fullScreenIntent != null) {
            // The true argument marks the notification as high priority for the full-screen
            // intent.
            builder.setFullScreenIntent(fullScreenIntent, true);
        }
        if (style != null) {
            // The expanded text is read from the stored style at build time, so a change to
            // bigText after setStyle but before build still counts.
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        Notification built = builder.build();
        // The flags set here come after autoCancel, so a flag that setFlag cleared stays cleared.
        built.flags = (built.flags | notification.flags) & ~clearedFlags;
        return built;
    }
}
