package io.flutter.plugin.common;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call: a method name and its arguments, a map of named
 * values or null.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Flutter's version also reads a JSONObject; this stub throws on one.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<String, Object>) arguments).get(key);
    }
}
