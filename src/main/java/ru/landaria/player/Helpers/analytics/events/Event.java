/*
 * Base of analytics events: a name plus optional string attributes.
 */
package ru.landaria.player.Helpers.analytics.events;

import java.util.Map;

public abstract class Event {
    public abstract String getEventName();

    public void fillParams(Map map) {
    }
}
