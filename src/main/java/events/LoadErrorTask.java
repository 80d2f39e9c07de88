/*
 * Captures one load error's event info, load data, IOException and cancel flag so the error can be
 * delivered later. When run, it casts the stored listener to MediaSourceEventListener and reads
 * the dispatcher's stream type and event listener at that moment, so those two values reflect the
 * dispatcher's state at delivery, not at construction. A listener of any other type throws
 * ClassCastException.
 */
package events;

import app.playback.EventDispatcher;

import source.LoadEventInfo;
import source.MediaLoadData;
import source.MediaSourceEventListener;

import java.io.IOException;

/** Delivers a load error; {@code kind} 1 is the only kind its caller posts. */
public final class LoadErrorTask implements Runnable {
    private final EventDispatcher dispatcher;
    private final Object listener;
    private final LoadEventInfo loadEventInfo;
    private final MediaLoadData mediaLoadData;
    private final IOException error;
    private final boolean wasCanceled;

    public LoadErrorTask(
            EventDispatcher dispatcher,
            Object listener,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData,
            IOException error,
            boolean wasCanceled,
            int kind) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.error = error;
        // The cancel flag is passed through unchanged, so the listener can tell a canceled load
        // from a failed one.
        this.wasCanceled = wasCanceled;
    }

    @Override
    public void run() {
        ((MediaSourceEventListener) listener).onLoadError(
                dispatcher.streamType, dispatcher.eventListener, loadEventInfo, mediaLoadData, error, wasCanceled);
    }
}
