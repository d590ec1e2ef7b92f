package ru.landaria.player.Services;

import android.graphics.Bitmap;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.Loop;

/**
 * Callbacks for playback events: track start and next-track prepared, status ticks, stop, loop,
 * pause and state changes.
 */
public interface PlaybackListener {

   void notifyTrackStarted(Audio audio,
         int secondaryPosition,
         int cachePercents,
         boolean nextPlayed,
         boolean softPauseNext,
         boolean allowSeek);

   void onPlayerStatus(boolean paused, int millis, int total, int cachePercents,
         int secondaryPosition);

   void onPlaybackStopped();

   void onTrackStarted(Audio audio, int statusFlag, boolean isRepeat, int cachePercents,
         Bitmap coverBitmap);

   void onNextTrackPrepared(Audio audio, int statusFlag, boolean haveNext, int cachePercents,
         Bitmap coverBitmap);

   void onLoopChanged(Loop loop);

   void onStateToggled(boolean enabled);

   void onPauseChanged(boolean isPaused);

   /**
    * Implementations may rename parameters, so values bind by position. The fourth one here is
    * seekAllowed.
    */
   void onPlaybackStateChanged(boolean isPlaying, Audio currentAudio, boolean willNextPlayed,
         boolean seekAllowed);
}
