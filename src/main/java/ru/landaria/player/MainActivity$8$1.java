/*
 * Playlist refresh posted to the handler. Each fragment step runs only if that fragment exists:
 * the playback fragment scrolls to the service's current index and refreshes its info, and the
 * queue reloads with all flags true. The activity's lists are always refreshed last.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Services.PlayingService;

class MainActivity$8$1 implements Runnable {
    MainActivity$8$1(MainActivity$8 callback, Intent intent) {
        this.callback = callback;
        this.intent = intent;
    }

    @Override
    public void run() {
        if (callback.activity.playbackFragment != null) {
            callback.activity.playbackFragment.scrollToTrack(PlayingService.currentIndex);
            callback.activity.playbackFragment.refreshInfo();
        }

        if (callback.activity.queueFragment != null) {
            callback.activity.queueFragment.reload(true, true, true);
        }
        callback.activity.refreshLists();
    }

    final MainActivity$8 callback;
    final Intent intent;
}
