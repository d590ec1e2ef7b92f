/*
 * Runnable that applies the theme captured at construction through applyTheme2, not through
 * applyThemeAndRestart.
 */
package ru.landaria.player;

import ru.landaria.player.Datas.ThemeData;

class MainActivity$21
  implements Runnable
{
  final MainActivity activity;
  final ThemeData data;
  
  MainActivity$21(MainActivity activity, ThemeData data)
  {
    this.activity = activity;
    this.data = data;
  }
  
  @Override
  public void run()
  {
    this.activity.applyTheme2(this.data);
  }
}
