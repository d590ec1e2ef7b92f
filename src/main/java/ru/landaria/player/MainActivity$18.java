/*
 * Runnable that re-enables sliding on the activity's sliding menu when it runs.
 */
package ru.landaria.player;

class MainActivity$18
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$18(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    this.activity.slidingMenu.setSlidingEnabled(true);
  }
}
