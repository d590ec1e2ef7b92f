/*
 * Static entry point that returns a new LoggerFactory as the LogComponents implementation on each
 * call.
 */
package ru.landaria.player;

import ru.landaria.player.logging.LogComponents;

public class Loggers {
    public static LogComponents createFactory() {
        return new LoggerFactory();
    }
}
