/*
 * Intent handler that tells the playback fragment that playback has changed; the intent is ignored
 * while there is no playback fragment.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$10
  implements IntentHandler
{
  final MainActivity activity;
  
  MainActivity$10(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void handleIntent(Intent intent)
  {
    if (this.activity.playbackFragment != null) {
      this.activity.playbackFragment.onPlaybackChanged();
    }
  }
}
