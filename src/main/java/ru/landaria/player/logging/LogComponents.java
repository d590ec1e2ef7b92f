/*
 * Factory contract that creates a logger, plus an error tracker and an uncaught-exception handler,
 * both bound to a Context.
 */
package ru.landaria.player.logging;

import android.content.Context;

public interface LogComponents {

    Logger createLogger();

    ErrorTracker createTracker(Context context);

    Thread.UncaughtExceptionHandler createExceptionHandler(Context context);
}
