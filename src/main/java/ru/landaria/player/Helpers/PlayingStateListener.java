/*
 * Callbacks for playback events: stop, pause and start, queue and position changes, the playing
 * flag, track changes and errors.
 */
package ru.landaria.player.Helpers;

import java.util.ArrayList;

import ru.landaria.player.Datas.states.AbsStateData;

public interface PlayingStateListener {
    void onPlaybackStopped();

    void onPlaybackPaused();

    void onPlaybackStarted();

    void onQueueChanged(ArrayList playingQueue, int position, AbsStateData absStateData);

    void onPlayingChanged(boolean playing);

    void onPositionChanged(int position);

    void onTrackChanged();

    void onError();
}
