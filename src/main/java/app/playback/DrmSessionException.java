/*
 * Carries a DRM failure's cause together with an int error code that callers read directly.
 */
package app.playback;

/** Why a DRM session failed, with its error code. */
public class DrmSessionException extends Exception {
    public final int errorCode;

    public DrmSessionException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }
}
