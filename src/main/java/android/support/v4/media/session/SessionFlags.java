/*
 * A holder that cannot be instantiated, for one process-wide static boolean switch that is set and
 * read directly.
 */
package android.support.v4.media.session;

public final class SessionFlags {
    /** While set, the caregiver inbox is not polled. */
    public static boolean isDisabled;

    private SessionFlags() {}
}
