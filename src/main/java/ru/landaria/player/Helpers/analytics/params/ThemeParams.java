/*
 * Reports the current theme as a single param at order 9.
 */
package ru.landaria.player.Helpers.analytics.params;

import android.content.SharedPreferences;

import ru.landaria.player.App;
import ru.landaria.player.utils.StringUtils;

public class ThemeParams extends ParamList {
    public ThemeParams(String str) {
        addParam(9, "currentTheme", str);
    }

    public static ThemeParams forTheme(String str, int i) {
        // With no stored theme package, the name comes from App.getThemeName for the theme id.
        // Otherwise the stored package is reduced with StringUtils.lastSegment.
        if (str == null) {
            str = App.getThemeName(i);
        } else {
            str = StringUtils.lastSegment(str);
        }
        return new ThemeParams(str);
    }

    public static ThemeParams current() {
        SharedPreferences pref = App.getPreferences();
        // Reads the package stored under cur_theme_package_1, which defaults to null when unset.
        return forTheme(pref.getString("cur_theme_package_1", null), App.getInstance().getThemeId());
    }
}
