package ru.landaria.player.Datas;

import android.graphics.drawable.Drawable;

/**
 * A player plugin package; url is the link to its APK.
 */
public class PluginData extends PackageData {
    public final boolean enabled;

    public PluginData(String packageName, String displayName, Drawable icon,
                      Availability availability, String url, boolean enabled) {
        super(packageName, displayName, icon, availability);
        this.url = url;
        this.enabled = enabled;
    }
}
