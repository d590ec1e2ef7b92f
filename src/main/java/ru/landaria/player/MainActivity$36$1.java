/*
 * Delayed step of the ad listener: runs the listener's stored action, then tells the activity that
 * the ad has finished.
 */
package ru.landaria.player;

class MainActivity$36$1 implements Runnable {
    MainActivity$36$1(MainActivity$36 adListener) {
        this.adListener = adListener;
    }

    @Override
    public void run() {
        this.adListener.action.run();
        this.adListener.activity.onAdFinished();
    }

    final MainActivity$36 adListener;
}
