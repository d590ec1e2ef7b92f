/*
 * Broadcasts the current track's title, album, artist and the player's duration to outside
 * scrobbling apps when a track starts or playback state changes, as long as the "scrobble"
 * preference is on. That preference is read once at construction and can later be changed through
 * setScrobbleEnabled. Every other playback callback keeps the behaviour inherited from its parent
 * listener.
 */
package ru.landaria.player.Services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import ru.landaria.player.Datas.Audio;

public class ScrobbleNotifier extends NoOpListener {

   final Context context;
   boolean scrobbleEnabled;

   public ScrobbleNotifier(Context context, SharedPreferences preferences) {
      this.context = context;
      this.scrobbleEnabled = preferences.getBoolean("scrobble", false);
   }

   public void setScrobbleEnabled(boolean enabled) {
      this.scrobbleEnabled = enabled;
   }

   @Override
   public void onTrackStarted(Audio audio, int index, boolean playing, int playlistSize, Bitmap cover) {
      // There is no enabled check here because sendScrobble makes it, so a disabled notifier sends
      // nothing from this path either.
      sendScrobble(audio, playing);
   }

   @Override
   public void onPlaybackStateChanged(boolean isPlaying, Audio currentAudio, boolean prepared,
         boolean error) {
      // A null track is skipped because sendScrobble reads the track's fields.
      if (scrobbleEnabled && currentAudio != null) {
         sendScrobble(currentAudio, isPlaying);
      }
   }

   // Notifies external scrobbler apps about the current track
   private void sendScrobble(Audio audio, boolean isPlaying) {
      if (!scrobbleEnabled) {
         return;
      }
      // Each call sends two broadcasts, each with its own action string and extra keys. The
      // duration comes from the shared player at send time, not from the Audio.
      Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
      i.putExtra("playing", isPlaying);
      i.putExtra("track", audio.getTitle());
      i.putExtra("album", audio.getAlbum());
      i.putExtra("artist", audio.getArtist());
      i.putExtra("secs", PlayingService.bassPlayer.getDuration());
      context.sendBroadcast(i);

      Intent j = new Intent("com.adam.aslfms.notify.playstatechanged");
      j.putExtra("state", 0);
      j.putExtra("app-name", "Landaria");
      j.putExtra("app-package", context.getPackageName());
      j.putExtra("artist", audio.getArtist());
      j.putExtra("album", audio.getAlbum());
      j.putExtra("track", audio.getTitle());
      j.putExtra("duration", PlayingService.bassPlayer.getDuration());
      context.sendBroadcast(j);
   }
}
