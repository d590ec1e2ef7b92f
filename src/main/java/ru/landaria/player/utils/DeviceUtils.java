/*
 * Detects two specific device manufacturers by comparing Build.MANUFACTURER case-insensitively.
 */
package ru.landaria.player.utils;

import android.os.Build;

public final class DeviceUtils {

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHtc() {
        return "htc".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
