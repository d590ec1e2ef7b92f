/*
 * Ad listener that forwards the ad-closed callback to the activity's onAdClosed; the other
 * callbacks keep AdListener's behaviour.
 */
package ru.landaria.player;

import com.google.android.gms.ads.AdListener;

class MainActivity$26
  extends AdListener
{
  final MainActivity activity;
  
  MainActivity$26(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void onAdClosed()
  {
    this.activity.onAdClosed();
  }
}
