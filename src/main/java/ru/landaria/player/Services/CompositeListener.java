/*
 * Forwards every PlaybackListener callback to a list of child listeners in insertion order, so one
 * object can stand for many. Each override walks the list and passes its arguments on unchanged.
 * onPlaybackStopped also empties the list, so after a stop the composite forwards nothing further.
 * dispatchPlay and dispatchCurrent are shortcuts that build an onPlaybackStateChanged call,
 * dispatchCurrent from PlayingService's static playlist and index.
 */
package ru.landaria.player.Services;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.Loop;

public class CompositeListener implements PlaybackListener {
    /**
     * Raw list of PlaybackListener elements, so each loop casts on read. As a
     * CopyOnWriteArrayList, its iterators walk a snapshot: adding or removing a listener during a
     * dispatch neither throws ConcurrentModificationException nor changes the round in progress.
     */
    protected final List listeners;

    public CompositeListener(PlaybackListener... listeners) {
        this.listeners = new CopyOnWriteArrayList<>(Arrays.asList(listeners));
    }

    /**
     * Reports a state change that is never an error, because the error flag is fixed to false.
     */
    public void dispatchPlay(boolean playing, Audio audio, boolean prepared) {
        onPlaybackStateChanged(playing, audio, prepared, false);
    }

    @Override
    public void onPlaybackStateChanged(boolean playing, Audio audio, boolean prepared, boolean error) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).onPlaybackStateChanged(playing, audio, prepared, error);
    }

    @Override
    public void onPlayerStatus(boolean playing, int duration, int progress, int bitrate, int sampleRate) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).onPlayerStatus(playing, duration, progress, bitrate, sampleRate);
    }

    @Override
    public void onStateToggled(boolean playing) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).onStateToggled(playing);
    }

    @Override
    public void onPlaybackStopped() {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).onPlaybackStopped();
        // Clearing after the loop lets every listener see the stop first; later events then reach
        // none of them.
        listeners.clear();
    }

    @Override
    public void onTrackStarted(Audio audio, int index, boolean playing, int playlistSize, Bitmap bitmap) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).onTrackStarted(audio, index, playing, playlistSize, bitmap);
    }

    @Override
    public void onNextTrackPrepared(Audio audio, int index, boolean playing, int playlistSize, Bitmap bitmap) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).onNextTrackPrepared(audio, index, playing, playlistSize, bitmap);
    }

    @Override
    public void notifyTrackStarted(Audio current, int index, int playlistSize, boolean started, boolean swapFlags, boolean updateService) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).notifyTrackStarted(current, index, playlistSize, started, swapFlags, updateService);
    }

    @Override
    public void onLoopChanged(Loop loopMode) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).onLoopChanged(loopMode);
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) ((PlaybackListener) iterator.next()).onShuffleChanged(shuffle);
    }

    public final void dispatchCurrent(boolean prepared) {
        // Sends nothing when currentIndex is at or past the end, for example a playlist of 3 with
        // currentIndex 3. Otherwise the audio is reported as not playing and without error.
        if (PlayingService.playlist.size() > PlayingService.currentIndex) {
            onPlaybackStateChanged(false, (Audio) PlayingService.playlist.get(PlayingService.currentIndex), prepared, false);
        }
    }
}
