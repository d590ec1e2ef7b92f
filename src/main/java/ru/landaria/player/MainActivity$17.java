/*
 * Intent handler that refreshes the player only while a banner view is set; otherwise the intent
 * is ignored.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$17
  implements IntentHandler
{
  final MainActivity activity;
  
  MainActivity$17(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void handleIntent(Intent paramIntent)
  {
    if (this.activity.bannerView != null) {
      this.activity.refreshPlayer();
    }
  }
}
