/*
 * Picks and drives a list loader for a state. create chooses a subclass by the list's section, and
 * callers then use getCallable for network loaders or getItems for local ones. Either path falls
 * back to a task-based load when the stored list is empty.
 */
package ru.landaria.player.Datas.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;

import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Helpers.PlayerDatabase;

public abstract class ListLoader {
	final AbsStateData data;
	
	public abstract boolean isEmpty();
	public abstract boolean requiresNetwork();
	
	public ListLoader(AbsStateData data) {
		this.data = data;
	}

	public ArrayList loadItems() {
		throw new UnsupportedOperationException();
	}
	
	public Callable createCallable() {
		throw new UnsupportedOperationException();
	}
	
	protected Callable createTaskCallable() {
		throw new UnsupportedOperationException();
	}
	
	protected ArrayList loadTaskItems() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Works only for network loaders and otherwise throws IllegalStateException. Subclasses
	 * override just the hooks their path reaches, and the rest throw
	 * UnsupportedOperationException.
	 */
	public final Callable getCallable() {
		if (!requiresNetwork())
			throw new IllegalStateException();
		return isEmpty() ? createTaskCallable() :
				createCallable();
	}
	
	/**
	 * Works only for local loaders: an empty stored list gives loadTaskItems and a non-empty one
	 * gives loadItems.
	 */
	public final ArrayList getItems() {
		if (requiresNetwork())
			throw new IllegalStateException();
		return isEmpty() ? loadTaskItems() :
				loadItems();
	}
	
	public static ListLoader create(AbsStateData data) {
		switch (data.list.section) {
		case VK:
			return new VkListLoader(data);
		case DROPBOX:
			return new CurrentListLoader(data);
		default:
			return new PhoneListLoader(data);
		}
	}
	
	/**
	 * The Callable runs loadMissingVkInfo on the given list only when it is called, not when it is
	 * created.
	 */
	static Callable callableFor(final ArrayList list) {
		return new Callable() {
			@Override
			public Object call() throws IOException, JSONException {
				return PlayerDatabase.getInstance().loadMissingVkInfo(list);
			}
		};
	}
}
