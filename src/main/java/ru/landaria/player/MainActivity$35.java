/*
 * Runnable that refreshes the queue layout first and then collapses the playback panel.
 */
package ru.landaria.player;

class MainActivity$35 implements Runnable {
    MainActivity$35(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshQueueLayout();
        activity.playBackPanel.collapse();
    }

    final MainActivity activity;
}
