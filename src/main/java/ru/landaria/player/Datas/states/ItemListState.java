/*
 * Pairs an item list with its display title; both fields are public and mutable.
 */
package ru.landaria.player.Datas.states;

import ru.landaria.player.Datas.enums.ItemList;

public class ItemListState {
	public ItemList list;
	public String title;


	public ItemListState(ItemList list, String title) {
		this.list = list;
		this.title = title;
	}


	public String getTitle() {
		return this.title;
	}
}
