/*
 * ActivityProvider that always returns the MainActivity it was built with, so helpers can reach
 * the activity through that interface.
 */
package ru.landaria.player;

import android.app.Activity;

import ru.landaria.player.Helpers.ActivityProvider;

class MainActivity$23
  implements ActivityProvider
{
  final MainActivity activity;
  
  MainActivity$23(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public Activity getActivity()
  {
    return this.activity;
  }
}
