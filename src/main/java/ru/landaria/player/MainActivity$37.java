/*
 * Runnable that asks the activity to update its playback state each time it runs.
 */
package ru.landaria.player;

class MainActivity$37 implements Runnable {
    MainActivity$37(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updatePlaybackState();
    }

    final MainActivity activity;
}
