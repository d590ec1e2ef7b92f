package ru.landaria.player.Apis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The name and arguments of one api method call; the arguments keep the order they were added in.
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

    public void put(String key, String value) {
        args.put(key, value);
    }

    /** Like put, but an absent value adds nothing. */
    public void add(String key, String value) {
        if (value != null)
            args.put(key, value);
    }
}
