/*
 * Empty implementation of every PlaybackListener callback, a base from which subclasses override
 * only the events they need.
 */
package ru.landaria.player.Services;

import android.graphics.Bitmap;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.Loop;

public class NoOpListener implements PlaybackListener {
    @Override
    public void onPlaybackStateChanged(boolean playing, Audio audio, boolean prepared, boolean error) {
    }

    @Override
    public void onPlayerStatus(boolean playing, int duration, int progress, int bitrate, int sampleRate) {
    }

    @Override
    public void onStateToggled(boolean playing) {
    }

    @Override
    public void onPlaybackStopped() {
    }

    /**
     * Also runs for prepared-next events, so a subclass that overrides only this method handles
     * both kinds with one body.
     */
    @Override
    public void onTrackStarted(Audio audio, int index, boolean playing, int playlistSize, Bitmap bitmap) {
    }

    @Override
    public void onNextTrackPrepared(Audio audio, int index, boolean playing, int playlistSize, Bitmap bitmap) {
        // Routes prepared-next events to onTrackStarted.
        onTrackStarted(audio, index, playing, playlistSize, bitmap);
    }

    @Override
    public void notifyTrackStarted(Audio current, int index, int playlistSize, boolean started, boolean swapFlags, boolean updateService) {
    }

    @Override
    public void onLoopChanged(Loop loopMode) {
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
    }
}
