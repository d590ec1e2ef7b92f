package ru.landaria.player.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * A screen that hears the player's broadcasts while it lives: ServiceReceiver calls the
 * matching on*Changed method, which a subclass overrides; here they do nothing.
 */
public class ServiceCallbackActivity extends BaseActivity {
    private final ServiceReceiver serviceReceiver = new ServiceReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"Landaria.TrackChanged", "Landaria.Play", "Landaria.Reload_image",
                "shuffle_save", "loop_save", "android.media.VOLUME_CHANGED_ACTION"})
            filter.addAction(action);
        registerReceiver(serviceReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    void onTrackChanged() {
    }

    void onPlayChanged() {
    }

    void onReloadImage() {
    }

    void onShuffleChanged() {
    }

    void onLoopChanged() {
    }

    void onVolumeChanged() {
    }

    static class ServiceReceiver extends BroadcastReceiver {

        /**
         * Each broadcast action maps to exactly one callback on this activity.
         */
        final ServiceCallbackActivity activity;

        ServiceReceiver(ServiceCallbackActivity activity) {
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
}
