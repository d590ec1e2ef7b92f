package ru.landaria.player.Dialogs;

/**
 * Implemented by objects that can be closed through dismissDialog().
 */
public interface Dismissable {
    void dismissDialog();
}
