package ru.landaria.player.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServiceCallbackActivity$1 extends BroadcastReceiver {

    /**
     * Each broadcast action maps to exactly one callback on this activity.
     */
    final ServiceCallbackActivity activity;

    ServiceCallbackActivity$1(ServiceCallbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a String needs a non-null action. Actions not listed here are ignored.
        switch (intent.getAction()) {
            case "Landaria.TrackChanged":
                activity.onTrackChanged();
                break;
            case "Landaria.Play":
                activity.onPlayChanged();
                break;
            case "Landaria.Reload_image":
                activity.onReloadImage();
                break;
            case "shuffle_save":
                activity.onShuffleChanged();
                break;
            case "loop_save":
                activity.onLoopChanged();
                break;
            case "android.media.VOLUME_CHANGED_ACTION":
                activity.onVolumeChanged();
                break;

        }
    }
}
