/*
 * Shows the activity_test layout full screen and releases playback resources on exit. On API 19+
 * devices without a permanent menu key, the status and navigation bars are made translucent before
 * the layout is set. On destroy it drops any pending handler work and frees the BASS recording
 * device.
 */
package ru.landaria.player.Activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.un4seen.bass.BASS;

import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class LiveSpecActivity extends ServiceCallbackActivity {
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A device is treated as having an on-screen navigation bar only on KitKat or later and
        // only when it reports no hardware menu key; older devices always take the else branch.
        boolean isApi19 = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
        boolean hasNavBar = false;
        if (isApi19) {
            ViewConfiguration configuration = ViewConfiguration.get(this);
            hasNavBar = !configuration.hasPermanentMenuKey();
        }
        if (hasNavBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            ResourceUtils.dpToPx(50);
        } else {
            ResourceUtils.dpToPx(10);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

    @Override
    public void onDestroy() {
        // Passing null removes every queued callback and message, so nothing posted to this
        // handler runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        BASS.BASS_RecordFree();
        super.onDestroy();
    }
}
