/*
 * Menu entry that pairs a menu id and a string resource title with the listener to call when the
 * entry is chosen.
 */
package ru.landaria.player.Helpers.popup;

public class ContextMenuItem {
    public final int id;
    public final ContextMenuListener listener;
    public final int title;

    public ContextMenuItem(int id, int title, ContextMenuListener listener) {
        this.id = id;
        this.title = title;
        this.listener = listener;
    }
}
