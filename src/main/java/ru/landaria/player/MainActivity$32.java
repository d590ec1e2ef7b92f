/*
 * Runnable that re-attaches the activity to the menu fragment, then shows the auth_error string as
 * a short toast.
 */
package ru.landaria.player;

import ru.landaria.player.utils.ToastUtils;

class MainActivity$32
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$32(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void run()
  {
    this.activity.menuFragment.setActivity(this.activity);
    ToastUtils.showShortRes(R.string.auth_error);
  }
}
