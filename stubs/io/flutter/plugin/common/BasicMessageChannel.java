/* Stand-in for the Flutter engine's basic message channel: only the reply type is used here. */
package io.flutter.plugin.common;

/**
 * Holds no channel, unlike Flutter's, which sends and receives messages.
 */
public final class BasicMessageChannel<T> {
    public interface Reply<T> {
        void reply(T reply);
    }
}
