/*
 * License dialog event that adds the player unlocker and, for license errors, the error cause.
 */
package ru.landaria.player.Helpers.analytics.events;

import java.util.Map;

import ru.landaria.player.utils.StringUtils;

public class LicenseEvent extends DialogEvent {
    private final String errorCause;
    private final String playerUnlocker;

    public LicenseEvent(String eventName, String dialogShowSource, String playerUnlocker, String errorCause) {
        super(eventName, dialogShowSource);
        this.playerUnlocker = playerUnlocker;
        this.errorCause = errorCause;
    }

    @Override
    public void fillParams(Map map) {
        super.fillParams(map);
        // The unlocker passes through StringUtils.lastSegment before it is stored.
        map.put("playerUnlocker", StringUtils.lastSegment(this.playerUnlocker));
        // errorCause is added only when the dialog was shown for "licenseError" and a cause
        // exists; every other source leaves it out.
        if ("licenseError".equals(this.dialogShowSource) && this.errorCause != null) {
            map.put("errorCause", this.errorCause);
        }
    }
}
