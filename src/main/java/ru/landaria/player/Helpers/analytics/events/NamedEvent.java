/*
 * Event whose name is fixed at construction and which adds no attributes of its own.
 */
package ru.landaria.player.Helpers.analytics.events;

public class NamedEvent extends Event {
    private final String eventName;

    public NamedEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String getEventName() {
        return this.eventName;
    }
}
