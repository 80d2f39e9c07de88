/*
 * Holds frame counts, a pending player error and an I/O error type as public mutable fields.
 */
package analytics;

import core.PlaybackError;

/** Running playback metrics that events add to. */
public class MetricsListener {
    public int droppedFrames;
    public int playedFrames;
    public PlaybackError pendingPlayerError;
    public int ioErrorType;
}
