/*
 * Runnable that applies the theme captured at construction through applyThemeAndRestart, with
 * false as the second argument.
 */
package ru.landaria.player;

import ru.landaria.player.Datas.ThemeData;

class MainActivity$20
  implements Runnable
{
  final MainActivity activity;
  final ThemeData data;
  
  MainActivity$20(MainActivity paramMainActivity, ThemeData paramThemeData)
  {
    this.activity = paramMainActivity;
    this.data = paramThemeData;
  }
  
  @Override
  public void run()
  {
    this.activity.applyThemeAndRestart(this.data, false);
  }
}
