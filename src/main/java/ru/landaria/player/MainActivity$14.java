/*
 * Intent handler that copies track details from the intent's extras into the playback fragment, if
 * one exists.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;

class MainActivity$14
  implements IntentHandler
{
  final MainActivity activity;
  
  MainActivity$14(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void handleIntent(Intent paramIntent)
  {
    if (this.activity.playbackFragment != null) {
      // Missing extras read as 0, giving "0 kbps" and "0Hz". Bitrate and sample rate arrive as
      // formatted strings, while total_time is passed as a raw int.
      this.activity.playbackFragment.setTrackInfo(paramIntent.getIntExtra("bitrate", 0) + " kbps", paramIntent.getIntExtra("sample_rate", 0) + "Hz", paramIntent.getIntExtra("total_time", 0));
    }
  }
}
