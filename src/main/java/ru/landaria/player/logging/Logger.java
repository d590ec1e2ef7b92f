/*
 * Logging contract in which every call is tagged with a component name: info, warn and error take
 * a format with arguments, and exception takes a throwable.
 */
package ru.landaria.player.logging;

public interface Logger {

    void info(String componentName, String format, Object... args);

    void error(String componentName, String format, Object... args);

    void exception(String componentName, Throwable throwable);

    void warn(String componentName, String format, Object... args);
}
