package app.playback;

/** The content needs a DRM scheme that is not supported. */
public class UnsupportedDrmCause extends Exception {
}
