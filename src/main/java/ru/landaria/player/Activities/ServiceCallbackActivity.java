package ru.landaria.player.Activities;

import android.content.IntentFilter;
import android.os.Bundle;

/**
 * A screen that hears the player's broadcasts while it lives: ServiceCallbackActivity$1 calls the
 * matching on*Changed method, which a subclass overrides; here they do nothing.
 */
public class ServiceCallbackActivity extends BaseActivity {
    private final ServiceCallbackActivity$1 serviceReceiver = new ServiceCallbackActivity$1(this);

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
}
