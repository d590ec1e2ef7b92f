package ru.landaria.player.Apis;

import java.io.IOException;

/**
 * The app's own server API. Only the theme licence check is called on the start path; no licence
 * server answers this build, so every key is refused.
 */
public class LandariaApi {
    /** Where the ad banner is fetched from; a hidden settings gesture points it at a test page. */
    public static String adUrl;

    /** The plugin list (JSON). The server does not answer this build. */
    public static String fetchPlugins() throws IOException {
        throw new IOException("Plugin list server is not reachable");
    }

    /** The marketing dialogs (JSON), fresh or cached on the server side. The server does not answer this build. */
    public static String fetchDialogs(boolean force) throws IOException {
        throw new IOException("Dialog server is not reachable");
    }

    public static boolean checkLicenseTheme(String key, String androidId, String themeName, String bind)
            throws IOException {
        return false;
    }
}
