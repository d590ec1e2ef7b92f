/*
 * Decides from the API level and build strings whether a feature is supported and at what
 * priority; asInt maps supported to 1 and unsupported to 0.
 */
package ru.landaria.player.Datas.AppSettings;

import android.os.Build;

import ru.landaria.player.utils.DeviceUtils;

public class Capability {
	public static Capability detect() {
		// Below API 21 the feature is unsupported. From API 21, a device matched by DeviceUtils
		// gets priority -1, the listed display builds are unsupported, and all others are
		// supported at priority 0.
		if (Build.VERSION.SDK_INT >= 21) {
			if (DeviceUtils.isSamsung())
				return new Capability(true, -1);
			if (Build.DISPLAY != null && (Build.DISPLAY.trim().endsWith
					("Mod_KangVip") || Build.DISPLAY.trim().startsWith("Flyme")))
				return new Capability(false, 0);
			return new Capability(true, 0);
		}
		return new Capability(false, 0);
	}
	
	public final boolean supported;
	public final int priority;

	public Capability(boolean supported, int priority) {
		this.supported = supported;
		this.priority = priority;
	}
	
	public int asInt() {
		return supported ? 1 : 0;
	}
}
