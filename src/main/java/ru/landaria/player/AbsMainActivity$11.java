/*
 * Runnable that applies the theme captured at construction to the activity, so the call can be
 * posted to run later.
 */
package ru.landaria.player;

import ru.landaria.player.Datas.ThemeData;

class AbsMainActivity$11 implements Runnable {
    AbsMainActivity$11(AbsMainActivity activity, ThemeData theme) {
        this.activity = activity;
        this.theme = theme;
    }

    @Override
    public void run() {
        activity.applyTheme(theme);
    }

    final AbsMainActivity activity;
    final ThemeData theme;
}
