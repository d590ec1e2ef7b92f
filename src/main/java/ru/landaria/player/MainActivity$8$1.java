package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Services.PlayingService;

class MainActivity$8$1 implements Runnable {
    MainActivity$8$1(MainActivity$8 callback, Intent intent) {
        this.callback = callback;
        this.intent = intent;
    }

    @Override
    public void run() {
        boolean updateWear = intent.getBooleanExtra("call_wear", true);

        if (callback.activity.playerFragment != null) {
            callback.activity.playerFragment.updatePlaybackState(PlayingService.playingAction, PlayingService.playingExtra, updateWear);
        }

        if (callback.activity.queueFragment != null) {
            callback.activity.queueFragment.refreshQueue(false, false, true);
        }
        callback.activity.refreshPlayerUi();
    }

    final MainActivity$8 callback;
    final Intent intent;
}
