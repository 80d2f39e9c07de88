/*
 * An immutable pair of a DRM session's int state and its DrmSessionException, both fixed at
 * construction.
 */
package drm;

import app.playback.DrmSessionException;

/** A DRM session; one that failed holds its error. */
public class DrmSession {
    public final int state;
    public final DrmSessionException error;

    public DrmSession(int state, DrmSessionException error) {
        this.state = state;
        this.error = error;
    }
}
