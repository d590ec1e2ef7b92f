/*
 * Intent handler that stops refreshing only while a wear session is active. It then updates the
 * media fragment with both flags false and resets player playback, skipping any fragment that is
 * null.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$6 implements IntentHandler {
    MainActivity$6(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        if (activity.wearSessionActive)
            activity.setRefreshing(false);

        if (activity.mediaFragment != null)
            activity.mediaFragment.update(false, false);

        if (activity.playerFragment != null)
            activity.playerFragment.resetPlayback();
    }

    final MainActivity activity;
}
