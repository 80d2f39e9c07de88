package events;

import app.playback.EventDispatcher;

import source.MediaLoadData;
import source.MediaSourceEventListener;

/** Delivers a media data event: {@code kind} 1 is upstream discarded, any other downstream format changed. */
public final class DownstreamEventTask implements Runnable {
    private final EventDispatcher dispatcher;
    private final Object listener;
    private final MediaLoadData mediaLoadData;
    private final int kind;

    public DownstreamEventTask(EventDispatcher dispatcher, Object listener, MediaLoadData mediaLoadData, int kind) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.mediaLoadData = mediaLoadData;
        this.kind = kind;
    }

    @Override
    public void run() {
        MediaSourceEventListener target = (MediaSourceEventListener) listener;
        if (kind == 1) {
            target.onUpstreamDiscarded(dispatcher.streamType, dispatcher.eventListener, mediaLoadData);
        } else {
            target.onDownstreamFormatChanged(dispatcher.streamType, dispatcher.eventListener, mediaLoadData);
        }
    }
}
