package ru.landaria.player.Helpers.analytics.events;

import java.util.Map;

import ru.landaria.player.utils.StringUtils;

/**
 * A step of the premium purchase screen: where it was opened from and the package being sold.
 */
public class PremiumEvent extends DialogEvent {
    private final String appPackage;

    public PremiumEvent(String eventName, String dialogShowSource, String appPackage) {
        super(eventName, dialogShowSource);
        this.appPackage = appPackage;
    }

    @Override
    public void fillParams(Map map) {
        super.fillParams(map);
        map.put("playerUnlocker", StringUtils.lastSegment(this.appPackage));
    }
}
