/* Stand-in for the Flutter engine's method call: a method name and its arguments, a Map or a JSONObject. */
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

/**
 * Lacks Flutter's arguments() and hasArgument(key) accessors.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under the key, or null when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof JSONObject) {
            return (T) ((JSONObject) arguments).opt(key);
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
