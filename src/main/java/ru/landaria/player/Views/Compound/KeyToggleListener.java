/*
 * Notified with a preference key and its new checked state.
 */
package ru.landaria.player.Views.Compound;

public interface KeyToggleListener {
    void onToggled(String key, boolean isChecked);
}
