/*
 * Event carrying a numeric item id, stored as its decimal string (42 becomes "42") so that
 * trackers which cast values to String accept it.
 */
package ru.landaria.player.Helpers.analytics.events;

import java.util.Map;

public class IdEvent extends NamedEvent {
    private final long itemId;

    public IdEvent(String eventName, long itemId) {
        super(eventName);
        this.itemId = itemId;
    }

    @Override
    public void fillParams(Map map) {
        super.fillParams(map);
        map.put("id", String.valueOf(this.itemId));
    }
}
