/*
 * A callback that is told whether a key event was handled.
 */
package core;

public interface KeyEventResponder {
    void respond(boolean handled);
}
