/*
 * Ad listener that reports completion to the activity when the ad closes. With no action it
 * reports at once; otherwise it runs the action on the activity's handler 50 ms later and then
 * reports.
 */
package ru.landaria.player;

import com.google.android.gms.ads.AdListener;

class MainActivity$36 extends AdListener {
    MainActivity$36(MainActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onAdClosed() {
        if (action == null) {
            activity.onAdFinished();
            return;
        }

        activity.handler.postDelayed(new MainActivity$36$1(this), 50L);
    }

    final MainActivity activity;
    final Runnable action;
}
