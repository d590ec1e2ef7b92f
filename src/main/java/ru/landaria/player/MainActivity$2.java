/*
 * Runnable that opens the activity's menu through showMenu when it runs.
 */
package ru.landaria.player;

class MainActivity$2
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$2(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    this.activity.showMenu();
  }
}
