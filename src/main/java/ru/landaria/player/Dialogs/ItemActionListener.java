/*
 * Receives an action id chosen for the item at the given path.
 */
package ru.landaria.player.Dialogs;

public interface ItemActionListener {
	void onItemAction(String path, int actionId);
}
