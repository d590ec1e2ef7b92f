package ru.landaria.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.landaria.player.Helpers.AppLog;

class MainActivity$30
  extends BroadcastReceiver
{
  final MainActivity activity;
  
  MainActivity$30(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // A null action is skipped, because a switch on a null String throws NullPointerException.
    if (action != null)
    {
      AppLog.logInfo("showcase: onReceiveShowcase action = " + action);
      switch (action)
      {
      case "ru.landaria.player.action.SHOW_CASE_FINISHED": 
        // The walkthrough ended: its fake rows and selection go, then (falling through) its fake
        // progress, which a walkthrough closed on its first step leaves on.
        if (this.activity.listCallback != null) {
          this.activity.listCallback.setFlags(false, false);
        }
      case "ru.landaria.player.action.FAKE_PROGRESS": 
        // Progress is cleared only if it was shown, so a stray broadcast does not stop real
        // refreshing.
        if (this.activity.fakeProgressShown)
        {
          this.activity.setRefreshing(false);
          this.activity.fakeProgressShown = false;
        }
        break;
      case "ru.landaria.player.action.FAKE_TRACKS": 
        if (this.activity.listCallback != null) {
          this.activity.listCallback.setFlags(true, null);
        }
        break;
      case "ru.landaria.player.action.FAKE_AMODE": 
        if (this.activity.listCallback != null) {
          // The "show" extra defaults to true when absent.
          this.activity.listCallback.setFlags(null, intent.getBooleanExtra("show", true));
        }
        break;
      default: 
        break;
      }
    }
  }
}
