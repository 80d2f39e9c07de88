package util;

/** An event that is delivered to one listener at a time. */
public interface ListenerEvent {
    void invoke(Object listener);
}
