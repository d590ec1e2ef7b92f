/*
 * Intent handler that passes each received intent unchanged to the activity's forwardIntent, with
 * no filtering of its own.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class AbsMainActivity$4 implements IntentHandler {
    AbsMainActivity$4(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        activity.forwardIntent(intent);
    }

    final AbsMainActivity activity;
}
