package source;

import app.playback.EventDispatcher;

/** Delivers a load event: {@code kind} 2 started, 1 completed, 0 canceled. */
public final class LoadEventTask implements Runnable {
    private final EventDispatcher dispatcher;
    private final MediaSourceEventListener listener;
    private final LoadEventInfo loadEventInfo;
    private final MediaLoadData mediaLoadData;
    private final int kind;

    public LoadEventTask(
            EventDispatcher dispatcher,
            MediaSourceEventListener listener,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData,
            int kind) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.kind = kind;
    }

    @Override
    public void run() {
        int streamType = dispatcher.streamType;
        EventListener eventListener = dispatcher.eventListener;
        switch (kind) {
            case 2:
                listener.onLoadStarted(streamType, eventListener, loadEventInfo, mediaLoadData);
                break;
            case 1:
                listener.onLoadCompleted(streamType, eventListener, loadEventInfo, mediaLoadData);
                break;
            default:
                listener.onLoadCanceled(streamType, eventListener, loadEventInfo, mediaLoadData);
                break;
        }
    }
}
