/*
 * Intent handler that gives stream details to the playback fragment, if it exists. Bitrate and
 * sample rate become labelled strings, total_time stays an int, and missing extras default to 0;
 * for example, bitrate 320 gives "320 kbps".
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$9 implements IntentHandler {
    MainActivity$9(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleIntent(Intent intent) {
        if (activity.playbackFragment != null) {
            activity.playbackFragment.setStreamInfo(intent.getIntExtra("bitrate", 0) + " kbps",
                    intent.getIntExtra("sample_rate", 0) + "Hz", intent.getIntExtra("total_time", 0));
        }
    }

    final MainActivity activity;
}
