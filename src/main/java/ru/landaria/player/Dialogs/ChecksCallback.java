/*
 * Notified with one checked flag per item and whether any flag changed.
 */
package ru.landaria.player.Dialogs;

public interface ChecksCallback {
    void onSelectionChanged(boolean[] checked, boolean anyWasChanged);
}
