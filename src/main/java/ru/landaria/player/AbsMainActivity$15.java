/*
 * Intent handler that finishes the activity whenever it is invoked, without reading the intent it
 * receives.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class AbsMainActivity$15 implements IntentHandler {
    AbsMainActivity$15(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        activity.finish();
    }

    final AbsMainActivity activity;
}
