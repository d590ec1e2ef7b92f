/*
 * Runnable that applies a fixed theme: a ThemeData whose first two arguments are null, with
 * Installed availability and the Skin1_flat style.
 */
package ru.landaria.player;

import ru.landaria.player.Datas.PackageData$Availability;
import ru.landaria.player.Datas.ThemeData;

class MainActivity$4 implements Runnable {
    MainActivity$4(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.applyTheme(new ThemeData(null, null, PackageData$Availability.Installed, R.style.Skin1_flat));
    }

    final MainActivity activity;
}
