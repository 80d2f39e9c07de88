/*
 * Rejects every DRM-protected format. acquireSession returns null for clear content, and otherwise
 * a DrmSession built with an error that wraps UnsupportedDrmCause and code 6001. getCryptoType
 * returns 1 for protected content and 0 for clear.
 */
package app.playback;

import media.Format;

import drm.DrmSession;

import analytics.PlayerId;

import android.os.Looper;

/** A {@link DrmSessionManager} that supports no DRM schemes. */

public final class NoOpDrmSessionManager implements DrmSessionManager {

  @Override
    public final DrmSession acquireSession(
      EventDispatcher eventDispatcher, Format format) {
    if (format.drmInitData == null) {
      return null;
    }
    return new DrmSession(21, new DrmSessionException(new UnsupportedDrmCause(), 6001));
  }

  @Override
  public final int getCryptoType(Format format) {
    return format.drmInitData != null ? 1 : 0;
  }

  @Override
  public final void setPlayer(Looper playbackLooper, PlayerId playerId) {}
}
