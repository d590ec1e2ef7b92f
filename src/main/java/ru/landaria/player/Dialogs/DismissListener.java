package ru.landaria.player.Dialogs;

/**
 * Hears that a dialog was dismissed, whichever way it was closed.
 */
public interface DismissListener {
    void onDismissed();
}
