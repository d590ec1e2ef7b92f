/*
 * Runnable that shows the please_wait_captcha string as a toast, where the literal 1 is
 * Toast.LENGTH_LONG.
 */
package ru.landaria.player;

import android.widget.Toast;

class MainActivity$12
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$12(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void run()
  {
    Toast.makeText(this.activity, this.activity.getString(R.string.please_wait_captcha), 1).show();
  }
}
