package source;

import java.io.IOException;

/** Receives the events that an {@link app.playback.EventDispatcher} dispatches. */
public interface MediaSourceEventListener {
    void onLoadStarted(int streamType, EventListener eventListener, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    void onLoadCompleted(int streamType, EventListener eventListener, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    void onLoadCanceled(int streamType, EventListener eventListener, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

    void onLoadError(
            int streamType,
            EventListener eventListener,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData,
            IOException error,
            boolean wasCanceled);

    void onUpstreamDiscarded(int streamType, EventListener eventListener, MediaLoadData mediaLoadData);

    void onDownstreamFormatChanged(int streamType, EventListener eventListener, MediaLoadData mediaLoadData);
}
