/*
 * Intent handler that hides the activity's sleep dialog on each intent it gets, without reading
 * the intent's data.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class AbsMainActivity$16 implements IntentHandler {
    AbsMainActivity$16(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        activity.hideSleepDialog();
    }

    final AbsMainActivity activity;
}
