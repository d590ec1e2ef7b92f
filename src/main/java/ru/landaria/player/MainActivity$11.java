/*
 * Intent handler that hides the playback fragment's panel; when no playback fragment exists the
 * intent is ignored.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$11
  implements IntentHandler
{
  final MainActivity activity;
  
  MainActivity$11(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void handleIntent(Intent paramIntent)
  {
    if (this.activity.playbackFragment != null) {
      this.activity.playbackFragment.hidePanel();
    }
  }
}
