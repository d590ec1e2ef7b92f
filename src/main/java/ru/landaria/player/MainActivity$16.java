/*
 * Intent handler that ignores the intent's content and only asks the activity to refresh its
 * lists.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$16
  implements IntentHandler
{
  final MainActivity activity;
  
  MainActivity$16(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void handleIntent(Intent intent)
  {
    this.activity.refreshLists();
  }
}
