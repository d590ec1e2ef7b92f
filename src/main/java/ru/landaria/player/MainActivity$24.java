/*
 * Broadcast receiver that, on any broadcast it gets, updates the tracks fragment from the external
 * storage state. It acts only while the menu's current section has an ordinal of 6 or less.
 */
package ru.landaria.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.landaria.player.utils.TrackFiles;

class MainActivity$24
  extends BroadcastReceiver
{
  final MainActivity activity;
  
  MainActivity$24(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    if (this.activity.menuFragment.currentSection().ordinal() <= 6)
    {
      // With storage mounted, the tracks are made visible; otherwise only the progress indicator
      // is hidden. Neither branch runs without a tracks fragment.
      if ((TrackFiles.isExternalStorageMounted()) && (this.activity.tracksFragment != null)) {
        this.activity.tracksFragment.setTracksVisible(true);
      } else if (this.activity.tracksFragment != null) {
        this.activity.tracksFragment.hideProgress();
      }
    }
  }
}
