/*
 * Intent handler that pushes PlayingService's static playback state to the playback fragment,
 * starts a media scan with all three flags false, and refreshes the tracks and secondary
 * fragments.
 */
package ru.landaria.player;

import android.content.Intent;

import ru.landaria.player.Helpers.IntentHandler;
import ru.landaria.player.Services.PlayingService;

class MainActivity$15
  implements IntentHandler
{
  final MainActivity activity;
  
  MainActivity$15(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void handleIntent(Intent paramIntent)
  {
    if (this.activity.playbackFragment != null) {
      // Each target is null-checked on its own, so a missing one is skipped while the others still
      // run.
      this.activity.playbackFragment.setPlaybackState(PlayingService.playbackState);
    }
    if (this.activity.mediaScanner != null) {
      this.activity.mediaScanner.startScan(false, false, false);
    }
    if (this.activity.tracksFragment != null) {
      this.activity.tracksFragment.refresh();
    }
    if (this.activity.secondaryFragment != null) {
      this.activity.secondaryFragment.refresh();
    }
  }
}
