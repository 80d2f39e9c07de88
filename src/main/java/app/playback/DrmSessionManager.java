package app.playback;

import media.Format;

import drm.DrmSession;

import analytics.PlayerId;

import android.os.Looper;

/** Manages a DRM session. */

public interface DrmSessionManager {

  /** A manager that supports no DRM schemes. */
  NoOpDrmSessionManager UNSUPPORTED = new NoOpDrmSessionManager();

  /** Prepares this manager. Does nothing by default. */
  default void prepare() {}

  /** Releases this manager. Does nothing by default. */
  default void release() {}

  /** Returns a DRM session for the {@code format}. */
    DrmSession acquireSession(
      EventDispatcher eventDispatcher, Format format);

  /** Returns the crypto type needed to handle the {@code format}. */
  int getCryptoType(Format format);

  /** Sets the playback looper and the {@link PlayerId} this manager is used with. */
  void setPlayer(Looper playbackLooper, PlayerId playerId);
}
