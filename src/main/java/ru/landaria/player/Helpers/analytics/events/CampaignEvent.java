/*
 * Campaign event that records whether the default source or an internet source was used, plus a
 * location string.
 */
package ru.landaria.player.Helpers.analytics.events;

import java.util.Map;

public class CampaignEvent extends NamedEvent {
    private final boolean isDefaultSource;
    private final String location;

    public CampaignEvent(String eventName, boolean isDefaultSource, String location) {
        super(eventName);
        this.isDefaultSource = isDefaultSource;
        this.location = location;
    }

    @Override
    public void fillParams(Map map) {
        String str;
        super.fillParams(map);
        // isDefaultSource true gives type=default and false gives type=internet; location is put
        // even when it is null.
        if (this.isDefaultSource) {
            str = "default";
        } else {
            str = "internet";
        }
        map.put("type", str);
        map.put("location", this.location);
    }
}
