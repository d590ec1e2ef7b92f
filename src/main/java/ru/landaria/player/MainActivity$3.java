/*
 * Runnable that clears the activity's pendingRestore flag before calling MainActivity.access$200
 * with the app preferences.
 */
package ru.landaria.player;

class MainActivity$3
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$3(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void run()
  {
    this.activity.pendingRestore = false;
    MainActivity.access$200(this.activity, App.getPreferences());
  }
}
