/*
 * Declares a single query for whether something is read-only.
 */
package ru.landaria.player.Datas.lists;

public interface ReadOnlyCheck {
	boolean isReadOnly();
}
