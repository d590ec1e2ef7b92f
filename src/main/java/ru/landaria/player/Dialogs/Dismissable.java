package ru.landaria.player.Dialogs;

/**
 * Implemented by objects that can be closed through clearSelection().
 */
public interface Dismissable {
    void clearSelection();
}
