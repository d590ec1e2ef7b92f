/*
 * Static logging front end that forwards each message to one shared Logger, tagged "splayer"
 * except logWearable, which uses "wearable". setLogger must run before any log call, because each
 * method dereferences the field and a null logger throws NullPointerException.
 */
package ru.landaria.player.Helpers;

import ru.landaria.player.logging.Logger;

public class AppLog {
    private static Logger logger;

    public static void setLogger(Logger logger) {
        AppLog.logger = logger;
    }

    public static void logInfo(String text) {
        logger.info("splayer", text);
    }

    public static void logFormatted(String format, Object... objects) {
        logger.error("splayer", format, objects);
    }

    public static void logWarning(String message) {
        logger.warn("splayer", message, null);
    }

    public static void logError(Throwable t) {
        logger.exception("splayer", t);
    }

    public static void logDebug(String message) {
        logger.info("splayer", message);
    }

    public static void logWearable(String format) {
        logger.error("wearable", format, null);
    }
}
