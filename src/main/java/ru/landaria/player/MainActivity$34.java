/*
 * Runnable that refreshes the activity's layout, skipping the call if the activity has already
 * been destroyed when it runs.
 */
package ru.landaria.player;

class MainActivity$34 implements Runnable {
    MainActivity$34(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isDestroyed()) {
            activity.refreshLayout();
        }
    }

    final MainActivity activity;
}
