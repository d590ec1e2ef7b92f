package ru.landaria.player.Services;

import android.graphics.Bitmap;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.Loop;

/**
 * Base with empty handlers, so subclasses override only the events they need.
 */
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

    @Override
    public void onTrackStarted(Audio audio, int urlIndex, boolean udpateUi, int pos, Bitmap bitmap) {
    }

    @Override
    public void onNextTrackPrepared(Audio audio, int urlIndex, boolean selectNextTrack, int pos, Bitmap bitmap) {
        // Routes prepared-next events to onTrackStarted, with selectNextTrack passed in udpateUi's
        // place.
        onTrackStarted(audio, urlIndex, selectNextTrack, pos, bitmap);
    }

    @Override
    public void notifyTrackStarted(Audio current, int last, int position, boolean selectNextTrack, boolean swapFlags, boolean updateService) {
    }

    @Override
    public void onLoopChanged(Loop loopMode) {
    }

    @Override
    public void onPauseChanged(boolean isPause) {
    }
}
