package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class AbsMainActivity$14 implements IntentHandler {
    AbsMainActivity$14(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        activity.onSleepDialogDismissed();
    }

    final AbsMainActivity activity;
}
