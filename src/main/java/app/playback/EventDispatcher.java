/*
 * Fans media-source events out to every registered listener. Each public method either builds a
 * MediaLoadData from raw track and time arguments and forwards it to its MediaLoadData overload,
 * or walks the listener list. For each holder, it gives the holder's handler a task carrying this
 * dispatcher, the listener and the event data. The list is the one passed to the constructor, so
 * listeners that the owner adds or removes later are seen by later dispatches. The task class
 * built, plus a trailing int argument, is all that tells the event kinds apart; the dispatcher
 * keeps no state beyond its three final fields.
 */
package app.playback;

import media.Format;

import util.Util;

import events.DownstreamEventTask;
import events.LoadErrorTask;

import source.EventListener;
import source.ListenerHolder;
import source.LoadEventInfo;
import source.LoadEventTask;
import source.MediaLoadData;
import source.MediaSourceEventListener;

import com.cloudwebrtc.webrtc.utils.ListenerEventTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** Dispatches event notifications to {@link MediaSourceEventListener}s. */
public final class EventDispatcher {
  /**
   * Shared with the creator, not copied. Its iterators work on a snapshot taken when iteration
   * starts, so a listener removed mid-dispatch still receives that event and no
   * ConcurrentModificationException can occur.
   */
  public final CopyOnWriteArrayList<ListenerHolder> listeners;
  public final int streamType;
  /**
   * Only downstreamFormatChanged checks this for null; the other dispatch methods pass this
   * dispatcher along without looking at it.
   */
  public final EventListener eventListener;

  /** Creates an event dispatcher posting to the given listeners with their handlers. */
  public EventDispatcher(
      CopyOnWriteArrayList<ListenerHolder> listeners,
      int streamType,
      EventListener eventListener) {
    this.listeners = listeners;
    this.streamType = streamType;
    this.eventListener = eventListener;
  }

  /**
   * Dispatches the media load data to all listeners, passing along the {@code eventListener} of
   * this dispatcher, which must be set.
   */
  public void downstreamFormatChanged(MediaLoadData mediaLoadData) {
    // Fails with NullPointerException before any task is posted, so a missing listener never
    // leaves a dispatch half done.
    EventListener eventListener = Objects.requireNonNull(this.eventListener);
    Iterator<ListenerHolder> it = listeners.iterator();
    while (it.hasNext()) {
      ListenerHolder eventListenerHolder = it.next();
      Object listener = eventListenerHolder.listener;
      // Each holder brings its own handler, so listeners can be notified on different threads. The
      // cast means a holder whose listener is not a MediaSourceEventListener throws
      // ClassCastException after earlier holders have already been given their tasks.
      Util.postOrRun(
          eventListenerHolder.handler,
          new ListenerEventTask(
              this, (MediaSourceEventListener) listener, eventListener, mediaLoadData));
    }
  }

  /** Builds media load data for a media stream without an end time and dispatches it. */
  public void upstreamDiscarded(
      int trackType,
      Format trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs) {
    // The data type is fixed at 1 and the end time at -9223372036854775807L; unlike the start
    // time, that end value is not passed through Util.usToMs.
    MediaLoadData mediaLoadData =
        new MediaLoadData(
            /* dataType= */ 1,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            Util.usToMs(mediaStartTimeUs),
            /* mediaEndTimeMs= */ -9223372036854775807L);
    upstreamDiscarded(mediaLoadData);
  }

  /** Dispatches the media load data to all listeners. */
  public void upstreamDiscarded(MediaLoadData mediaLoadData) {
    Iterator<ListenerHolder> it = listeners.iterator();
    while (it.hasNext()) {
      ListenerHolder eventListenerHolder = it.next();
      Object listener = eventListenerHolder.listener;
      // Unlike the load events, the listener is passed uncast, and DownstreamEventTask gets a
      // fixed 1 as its last argument.
      Util.postOrRun(
          eventListenerHolder.handler,
          new DownstreamEventTask(this, listener, mediaLoadData, 1));
    }
  }

  /** Dispatches a load-started event to all listeners. */
  public void loadStarted(
      LoadEventInfo loadEventInfo,
      int dataType,
      int trackType,
      Format trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs,
      long mediaEndTimeUs) {
    // Both times go through Util.usToMs here, before reaching the overload below, which does no
    // conversion of its own.
    loadStarted(
        loadEventInfo,
        new MediaLoadData(
            dataType,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            Util.usToMs(mediaStartTimeUs),
            Util.usToMs(mediaEndTimeUs)));
  }

  /** Dispatches a load-started event to all listeners. */
    public void loadStarted(
      LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    Iterator<ListenerHolder> it = listeners.iterator();
    while (it.hasNext()) {
      ListenerHolder eventListenerHolder = it.next();
      Object listener = eventListenerHolder.listener;
      // The last LoadEventTask argument is what separates the events: 2 here, 1 in loadCompleted
      // and 0 in loadCanceled. The same listener cast is used in all three.
      Util.postOrRun(
          eventListenerHolder.handler,
          new LoadEventTask(
              this, (MediaSourceEventListener) listener, loadEventInfo, mediaLoadData, 2));
    }
  }

  /** Dispatches a load-completed event to all listeners. */
  public void loadCompleted(
      LoadEventInfo loadEventInfo,
      int dataType,
      int trackType,
      Format trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs,
      long mediaEndTimeUs) {
    loadCompleted(
        loadEventInfo,
        new MediaLoadData(
            dataType,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            Util.usToMs(mediaStartTimeUs),
            Util.usToMs(mediaEndTimeUs)));
  }

  /** Dispatches a load-completed event to all listeners. */
  public void loadCompleted(
      LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    Iterator<ListenerHolder> it = listeners.iterator();
    while (it.hasNext()) {
      ListenerHolder eventListenerHolder = it.next();
      Object listener = eventListenerHolder.listener;
      Util.postOrRun(
          eventListenerHolder.handler,
          new LoadEventTask(
              this, (MediaSourceEventListener) listener, loadEventInfo, mediaLoadData, 1));
    }
  }

  /** Dispatches a load-canceled event to all listeners. */
  public void loadCanceled(
      LoadEventInfo loadEventInfo,
      int dataType,
      int trackType,
      Format trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs,
      long mediaEndTimeUs) {
    loadCanceled(
        loadEventInfo,
        new MediaLoadData(
            dataType,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            Util.usToMs(mediaStartTimeUs),
            Util.usToMs(mediaEndTimeUs)));
  }

  /** Dispatches a load-canceled event to all listeners. */
    public void loadCanceled(
      LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    Iterator<ListenerHolder> it = listeners.iterator();
    while (it.hasNext()) {
      ListenerHolder eventListenerHolder = it.next();
      Object listener = eventListenerHolder.listener;
      Util.postOrRun(
          eventListenerHolder.handler,
          new LoadEventTask(
              this, (MediaSourceEventListener) listener, loadEventInfo, mediaLoadData, 0));
    }
  }

  /** Dispatches a load-error event to all listeners. */
  public void loadError(
      LoadEventInfo loadEventInfo,
      int dataType,
      int trackType,
      Format trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs,
      long mediaEndTimeUs,
      IOException error,
      boolean wasCanceled) {
    // Unlike the other events, this goes to dispatchLoadError rather than to a same-named
    // overload.
    dispatchLoadError(
        loadEventInfo,
        new MediaLoadData(
            dataType,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            Util.usToMs(mediaStartTimeUs),
            Util.usToMs(mediaEndTimeUs)),
        error,
        wasCanceled);
  }

  /** Dispatches a load-error event without track or time information to all listeners. */
  public void loadError(
      LoadEventInfo loadEventInfo, int dataType, IOException error, boolean wasCanceled) {
    // Fills in -1 for the track type, null for the format and selection data, 0 for the reason,
    // and -9223372036854775807L for both times. The full overload then converts those times with
    // Util.usToMs.
    loadError(
        loadEventInfo,
        dataType,
        /* trackType= */ -1,
        /* trackFormat= */ null,
        /* trackSelectionReason= */ 0,
        /* trackSelectionData= */ null,
        /* mediaStartUs= */ -9223372036854775807L,
        /* mediaEndUs= */ -9223372036854775807L,
        error,
        wasCanceled);
  }

    /**
     * Both loadError overloads end here, and callers already holding MediaLoadData can call it
     * directly. The error and wasCanceled flag go unchanged into each LoadErrorTask, with a fixed
     * 1 as its last argument.
     */
    public void dispatchLoadError(
      LoadEventInfo loadEventInfo,
      MediaLoadData mediaLoadData,
      IOException error,
      boolean wasCanceled) {
    Iterator<ListenerHolder> it = listeners.iterator();
    while (it.hasNext()) {
      ListenerHolder eventListenerHolder = it.next();
      Object listener = eventListenerHolder.listener;
      Util.postOrRun(
          eventListenerHolder.handler,
          new LoadErrorTask(
              this, listener, loadEventInfo, mediaLoadData, error, wasCanceled, 1));
    }
  }
}
