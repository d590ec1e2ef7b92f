/*
 * Supplies logging components that add almost no behaviour of their own. The logger it builds
 * discards every message, the exception handler is just the thread's current default, and the
 * error tracker is a FaqDataSource made from the caller's context.
 */
package ru.landaria.player;

import android.content.Context;

import ru.landaria.player.logging.ErrorTracker;
import ru.landaria.player.logging.LogComponents;
import ru.landaria.player.logging.Logger;

public class LoggerFactory implements LogComponents {
    @Override
    public ErrorTracker createTracker(Context context) {
        return new FaqDataSource(context);
    }

    @Override
    public Logger createLogger() {
        return new SilentLogger(this);
    }

    @Override
    public Thread.UncaughtExceptionHandler createExceptionHandler(Context context) {
        // Returns whatever default handler is installed at call time rather than creating one;
        // this is null if none has been set.
        return Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Logger whose error, warn, info and exception methods have empty bodies, so every call
     * through it is discarded.
     */
    static class SilentLogger implements Logger {
        final LoggerFactory factory;

        SilentLogger(LoggerFactory factory) {
            this.factory = factory;
        }

        @Override
        public void error(String tag, String format, Object... args) {

        }

        @Override
        public void warn(String tag, String format, Object... args) {

        }

        @Override
        public void info(String tag, String format, Object... args) {

        }

        @Override
        public void exception(String tag, Throwable tr) {

        }
    }
}
