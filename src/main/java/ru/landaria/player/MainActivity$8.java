/*
 * Intent handler for playlist changes: it logs the current fragment, then posts the actual refresh
 * to the activity's handler so the refresh runs later from the handler's queue.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$8 implements IntentHandler {
    MainActivity$8(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        AppLog.logInfo("loop: onPlaylistChanged call currentFragment = " + activity.getCurrentFragment());
        activity.handler.post(new MainActivity$8$1(this, intent));
    }

    final MainActivity activity;
}
