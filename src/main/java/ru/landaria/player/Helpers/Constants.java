package ru.landaria.player.Helpers;

/**
 * Intent extras and EventBus actions of the premium purchase screen.
 */
public final class Constants {
    /** Where the purchase screen was opened from, for its analytics events. */
    public static final String EXTRA_SOURCE = "source";
    /** Posted once the app is unlocked. */
    public static final String ACTION_LICENSE_UNLOCKED = "license_unlocked";
}
