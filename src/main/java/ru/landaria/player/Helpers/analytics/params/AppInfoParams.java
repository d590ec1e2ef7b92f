/*
 * Combined property list: the current theme (order 9), the install flags (orders 1 to 6) and the
 * days since first open (order 10).
 */
package ru.landaria.player.Helpers.analytics.params;

import ru.landaria.player.MainActivity;

public class AppInfoParams extends ParamList {
    public AppInfoParams() {
        merge(ThemeParams.current());
        merge(ThemeInstallParams.create());
        addParam(10, "daySinceFirstOpened", Integer.toString(MainActivity.daysSinceFirstOpened()));
    }
}
