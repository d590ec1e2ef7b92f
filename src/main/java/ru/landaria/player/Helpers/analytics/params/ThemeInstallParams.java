/*
 * Reports which plugins and skin packages are present as six boolean flags, with orders 1 to 6 and
 * each value stored as "true" or "false".
 */
package ru.landaria.player.Helpers.analytics.params;

import android.content.pm.PackageManager;

import ru.landaria.player.App;
import ru.landaria.player.Fragments.MenuFragment;
import ru.landaria.player.utils.PackageUtils;

public final class ThemeInstallParams extends ParamList {
    public ThemeInstallParams(boolean vk, boolean dropbox, boolean material, boolean redline, boolean exoblur, boolean flat) {
        addParam(1, "vkPluginInstalled", String.valueOf(vk));
        addParam(2, "dropboxPluginInstalled", String.valueOf(dropbox));
        addParam(3, "materialThemeInstalled", String.valueOf(material));
        addParam(4, "redlineThemeInstalled", String.valueOf(redline));
        addParam(5, "exoBlurThemeInstalled", String.valueOf(exoblur));
        addParam(6, "flatThemeInstalled", String.valueOf(flat));
    }

    public static ThemeInstallParams create() {
        // The two plugin flags come from MenuFragment's enable checks. The four skin flags come
        // from whether each skin package is installed, according to the application's
        // PackageManager.
        PackageManager pm = App.getInstance().getPackageManager();
        return new ThemeInstallParams(MenuFragment.isPluginOneEnabled(), MenuFragment.isPluginTwoEnabled(), PackageUtils.isPackageInstalled(pm, "ru.landaria.player.skin.material"), PackageUtils.isPackageInstalled(pm, "ru.landaria.player.skin.redline"), PackageUtils.isPackageInstalled(pm, "ru.landaria.player.skin.exoblur"), PackageUtils.isPackageInstalled(pm, "ru.landaria.player.skin.flat"));
    }
}
