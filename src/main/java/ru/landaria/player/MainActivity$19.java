/*
 * Runnable that applies an installed theme, built from style Skin1_flat with two null arguments,
 * through applyThemeAndRestart with false as the second argument.
 */
package ru.landaria.player;

import ru.landaria.player.Datas.PackageData$Availability;
import ru.landaria.player.Datas.ThemeData;

class MainActivity$19
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$19(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void run()
  {
    ThemeData localThemeData = new ThemeData(null, null, PackageData$Availability.Installed, R.style.Skin1_flat);
    this.activity.applyThemeAndRestart(localThemeData, false);
  }
}
