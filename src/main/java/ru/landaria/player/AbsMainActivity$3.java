/*
 * Intent handler that calls the activity's onOptionalHook on every intent it gets, without reading
 * the intent's action or extras.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class AbsMainActivity$3 implements IntentHandler {
    AbsMainActivity$3(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        activity.onOptionalHook();
    }

    final AbsMainActivity activity;
}
