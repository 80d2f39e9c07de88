/*
 * Captures a listener, an event listener and load data for one downstream-format-changed event, so
 * the event can be posted and run later. When run, it reads the stream type from the dispatcher at
 * that moment rather than at construction. A change to the dispatcher's stream type made in
 * between therefore reaches the listener.
 */
package com.cloudwebrtc.webrtc.utils;

import app.playback.EventDispatcher;

import source.EventListener;
import source.MediaLoadData;
import source.MediaSourceEventListener;

/** Delivers a downstream format change with the event listener its dispatcher checked. */
public final class ListenerEventTask implements Runnable {
    private final EventDispatcher dispatcher;
    private final MediaSourceEventListener listener;
    private final EventListener eventListener;
    private final MediaLoadData mediaLoadData;

    public ListenerEventTask(
            EventDispatcher dispatcher,
            MediaSourceEventListener listener,
            EventListener eventListener,
            MediaLoadData mediaLoadData) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.eventListener = eventListener;
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public void run() {
        listener.onDownstreamFormatChanged(dispatcher.streamType, eventListener, mediaLoadData);
    }
}
