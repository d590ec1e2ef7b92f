/*
 * Operations a player calls on a playing channel: times and seeks in seconds, progress and
 * buffering in permille, and a Handler that stop and release may use to post BASS cleanup.
 */
package ru.landaria.player.Helpers;

import android.os.Handler;

public interface PlaybackControl {
    void seekTo(int seconds);

    int getBitrate();

    int getSampleRate();

    int getTotalTime();

    void stop(int fadeOutMillis, boolean gapless, Handler bassHandler);

    void play();

    void pause();

    void fadeOut();

    void fadeIn();

    int getPlayedTime();

    int getElapsedTime();

    void seekSmooth(int seconds, boolean smooth);

    void seekToPermille(int position, boolean currentTrack);

    void duck();

    public int getBufferedPermille();

    void release(Handler bassHandler);
}
