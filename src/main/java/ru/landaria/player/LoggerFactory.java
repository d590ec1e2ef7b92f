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
        return new LoggerFactory$1(this);
    }

    @Override
    public Thread.UncaughtExceptionHandler createExceptionHandler(Context context) {
        return Thread.getDefaultUncaughtExceptionHandler();
    }
}
