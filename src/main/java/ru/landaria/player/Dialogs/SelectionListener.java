/*
 * Notified with the index of the chosen entry.
 */
package ru.landaria.player.Dialogs;

public interface SelectionListener {
	void onSelect(final int which);
}
