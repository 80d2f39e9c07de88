/*
 * Posts an upstream-discarded event. When run, it casts the stored listener to
 * MediaSourceEventListener and passes the dispatcher's stream type and event listener as they are
 * at that moment. A listener of any other type makes run throw ClassCastException.
 */
package events;

import app.playback.EventDispatcher;

import source.MediaLoadData;
import source.MediaSourceEventListener;

/** Delivers upstream discarded; {@code kind} 1, that event, is the only kind its caller posts. */
public final class DownstreamEventTask implements Runnable {
    private final EventDispatcher dispatcher;
    private final Object listener;
    private final MediaLoadData mediaLoadData;

    public DownstreamEventTask(EventDispatcher dispatcher, Object listener, MediaLoadData mediaLoadData, int kind) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public void run() {
        ((MediaSourceEventListener) listener).onUpstreamDiscarded(dispatcher.streamType, dispatcher.eventListener, mediaLoadData);
    }
}
