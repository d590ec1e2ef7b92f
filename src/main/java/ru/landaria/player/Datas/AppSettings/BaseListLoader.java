/*
 * Base for loaders whose list is read from local storage once, by createItems in the constructor,
 * and then returned as is; network is never required.
 */
package ru.landaria.player.Datas.AppSettings;

import java.util.ArrayList;

import ru.landaria.player.Datas.states.AbsStateData;

abstract class BaseListLoader extends ListLoader {
	final ArrayList items;
	
	public BaseListLoader(AbsStateData data) {
		super(data);
		items = createItems();
	}
	
	abstract ArrayList createItems();
	
	@Override
	public boolean isEmpty() {
		return (items.isEmpty());
	}
	
	@Override
	public boolean requiresNetwork() {
		return false;
	}
	
	@Override
	public ArrayList loadItems() {
		return items;
	}
}
