package ru.landaria.player.Services;

import android.graphics.Bitmap;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.Loop;

/**
 * Callbacks for playback events: track start and next-track prepared, status ticks, stop, loop,
 * shuffle and state changes.
 */
public interface PlaybackListener {

   void notifyTrackStarted(Audio audio,
         int index,
         int playlistSize,
         boolean started,
         boolean softPauseNext,
         boolean allowSeek);

   void onPlayerStatus(boolean playing, int duration, int progress, int bitrate,
         int sampleRate);

   void onPlaybackStopped();

   void onTrackStarted(Audio audio, int index, boolean playing, int playlistSize,
         Bitmap coverBitmap);

   void onNextTrackPrepared(Audio audio, int index, boolean playing, int playlistSize,
         Bitmap coverBitmap);

   void onLoopChanged(Loop loop);

   void onStateToggled(boolean enabled);

   void onShuffleChanged(boolean shuffle);

   /**
    * Implementations may rename parameters, so values bind by position. The fourth one here is
    * error.
    */
   void onPlaybackStateChanged(boolean isPlaying, Audio currentAudio, boolean prepared,
         boolean error);
}
