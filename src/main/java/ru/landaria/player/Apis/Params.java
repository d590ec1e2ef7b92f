package ru.landaria.player.Apis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A VK API call: the method name and its arguments in the order they were added (the request
 * signature depends on that order).
 */
public class Params {
    private final String methodName;
    private final Map<String, String> args = new LinkedHashMap<>();

    public Params(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Map<String, String> getArgs() {
        return args;
    }

    /** Adds the argument unless value is null; returns this for chaining. */
    public Params add(String key, Object value) {
        if (value != null)
            args.put(key, String.valueOf(value));
        return this;
    }
}
