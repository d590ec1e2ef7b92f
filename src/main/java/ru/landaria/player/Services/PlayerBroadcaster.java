/*
 * Turns playback callbacks into broadcast intents, each with a fixed action string and some with
 * extras. Delivery goes through LocalBroadcastManager, so only receivers registered with it in
 * this process get them.
 */
package ru.landaria.player.Services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.Loop;

public class PlayerBroadcaster implements PlaybackListener {
    private final Context context;

    public PlayerBroadcaster(Context context) {
        this.context = context;
    }

    @Override
    public void onPlaybackStateChanged(boolean isPlaying, Audio track, boolean isPrepared, boolean isError) {
        // Stops send this same play action without extras. Here hide_notif is true when the player
        // is prepared or reported an error.
        sendIntent(new Intent("ru.landaria.player.action.play")
                .putExtra("hide_notif", isPrepared || isError));
    }

    @Override
    public void onPlayerStatus(boolean isPlaying, int duration, int progress, int bitrate, int sampleRate) {
        // Only duration, bitrate and sample rate are sent; progress and the playing flag are
        // dropped.
        sendIntent(new Intent("ru.landaria.player.action.TrackBuffered")
                .putExtra("total_time", duration)
                .putExtra("bitrate", bitrate)
                .putExtra("sample_rate", sampleRate));
    }

    @Override
    public void onStateToggled(boolean isPlaying) {
        // Each toggle sends zeroed stream figures, then sends a play action only when playback is
        // now on.
        sendIntent(new Intent("ru.landaria.player.action.TrackBuffered")
                .putExtra("total_time", 0)
                .putExtra("bitrate", 0)
                .putExtra("sample_rate", 0));

        if (isPlaying) {
            sendAction("ru.landaria.player.action.play");
        }
    }

    @Override
    public void onPlaybackStopped() {
        sendIntent(new Intent("ru.landaria.player.action.play"));
    }

    /**
     * Track starts broadcast nothing; image reloads are signalled from onNextTrackPrepared
     * instead.
     */
    @Override
    public void onTrackStarted(Audio audio, int index, boolean playing, int playlistSize, Bitmap bitmap) {
    }

    @Override
    public void onNextTrackPrepared(Audio audio, int index, boolean playing, int playlistSize, Bitmap bitmap) {
        sendAction("ru.landaria.player.action.reload_image");
    }

    @Override
    public void notifyTrackStarted(Audio current, int index, int playlistSize, boolean started, boolean swapFlags, boolean updateService) {
        if (updateService) {
            sendAction("ru.landaria.player.action.TrackChanged");
        }
    }

    @Override
    public void onLoopChanged(Loop loop) {
        sendAction("ru.landaria.player.action.loop");
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
        sendAction("ru.landaria.player.action.shuffle");
    }

    private void sendAction(String action) {
        sendIntent(new Intent(action));
    }

    private void sendIntent(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
