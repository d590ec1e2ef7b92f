package ru.landaria.player;

import android.content.Context;
import android.util.Log;

import ru.landaria.player.logging.ErrorTracker;

/**
 * The app's error tracker: accepted messages go to the log as information, rejected ones as
 * warnings; accept answers true and reject false.
 */
public class FaqDataSource implements ErrorTracker {
    private final String tag;

    public FaqDataSource(Context context) {
        tag = context.getPackageName();
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean accept(String message) {
        Log.i(tag, message);
        return true;
    }

    @Override
    public boolean reject(String message) {
        Log.w(tag, message);
        return false;
    }
}
