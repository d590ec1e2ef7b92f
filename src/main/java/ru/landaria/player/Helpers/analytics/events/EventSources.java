package ru.landaria.player.Helpers.analytics.events;

/**
 * Where a screen was opened from, when no caller names it.
 */
public final class EventSources {
    /** Opened from a link (an ACTION_VIEW intent). */
    public static String fromLink() {
        return "link";
    }
}
