package ru.landaria.player.Apis;

import java.io.IOException;

/**
 * The app's own server API. Only the theme licence check is called on the start path; no licence
 * server answers this build, so every key is refused.
 */
public class LandariaApi {
    public static boolean checkLicenseTheme(String key, String androidId, String themeName, String bind)
            throws IOException {
        return false;
    }
}
