/*
 * Intent handler that reloads the activity's player on any intent it receives, without reading the
 * intent.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$7 implements IntentHandler {
    MainActivity$7(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        activity.reloadPlayer();
    }

    final MainActivity activity;
}
