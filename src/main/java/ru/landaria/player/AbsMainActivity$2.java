/*
 * Intent handler that refreshes the activity's menu each time it is invoked, without looking at
 * the intent itself.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class AbsMainActivity$2 implements IntentHandler {
    AbsMainActivity$2(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        activity.updateMenu();
    }

    final AbsMainActivity activity;
}
