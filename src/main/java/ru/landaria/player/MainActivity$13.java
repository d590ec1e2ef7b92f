/*
 * Intent handler that calls MainActivity.access$400 with null and false, then refreshes the
 * playback fragment's layout. Only the refresh depends on the fragment existing.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$13
  implements IntentHandler
{
  final MainActivity activity;
  
  MainActivity$13(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void handleIntent(Intent paramIntent)
  {
    MainActivity.access$400(this.activity, null, false);
    if (this.activity.playbackFragment != null) {
      this.activity.playbackFragment.refreshLayout();
    }
  }
}
