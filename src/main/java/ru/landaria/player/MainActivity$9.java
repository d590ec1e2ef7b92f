package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$9 implements IntentHandler {
    MainActivity$9(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        if (activity.mediaFragment != null) {
            activity.mediaFragment.refresh();
        }
    }

    final MainActivity activity;
}
