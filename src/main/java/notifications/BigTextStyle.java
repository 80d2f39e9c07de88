/*
 * Holds the text that NotificationBuilder shows when the notification is expanded.
 */
package notifications;

/** An expanded notification that shows {@link #bigText}. */
public final class BigTextStyle {
    public CharSequence bigText;

    /** The caller's int is not read. */
    public BigTextStyle(int unused) {}
}
