/*
 * Turns volume key presses into playback commands: volume up asks the activity to start the
 * next-track service action, volume down the previous-track action, and level changes do nothing.
 */
package ru.landaria.player;

import ru.landaria.player.Helpers.VolumeListener;

class AbsMainActivity$1 implements VolumeListener {
    AbsMainActivity$1(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVolumeChanged(int i) {
    }

    @Override
    public void onVolumeUp() {
        activity.startServiceAction("ru.landaria.player.action.next");
    }

    @Override
    public void onVolumeDown() {
        activity.startServiceAction("ru.landaria.player.action.previous");
    }

    final AbsMainActivity activity;
}
