/*
 * Network loader built on the list that PlayerDatabase.getCurrentVk returns at construction. With
 * items present, getCallable gives a Callable that fills in their missing info. When the list is
 * empty it gives a VkStateLoader over the state, which must be a VkStateData.
 */
package ru.landaria.player.Datas.AppSettings;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Tasks.VkStateLoader;

public class VkListLoader extends ListLoader {
	final ArrayList items;
	
	public VkListLoader(AbsStateData data) {
		super(data);
		items = PlayerDatabase.getInstance().getCurrentVk();
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public boolean requiresNetwork() {
		return true;
	}

	@Override
	public Callable createCallable() {
		return callableFor(items);
	}

	@Override
	protected Callable createTaskCallable() {
		return new VkStateLoader((VkStateData) data);
	}
}
