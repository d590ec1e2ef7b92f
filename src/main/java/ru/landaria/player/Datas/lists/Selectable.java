/*
 * Declares a single query for whether an implementer can be selected.
 */
package ru.landaria.player.Datas.lists;

public interface Selectable {
	boolean isSelectable();
}
