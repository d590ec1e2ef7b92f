/*
 * Handles a chosen context menu item; returning true stops ContextMenuHelper from offering the
 * click to further items.
 */
package ru.landaria.player.Helpers.popup;

public interface ContextMenuListener {
    boolean onItemSelected(ContextMenuItem contextMenuItem);
}
