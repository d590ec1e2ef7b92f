/*
 * Animated adapter over a caller-supplied ArrayList. Each change made through it refreshes the
 * list, and getItem returns the element at that position.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Helpers.popup.ContextMenuHelper;

public abstract class ListDataAdapter extends AnimatedListAdapter {

	/**
	 * Shared with the caller. Direct changes need notifyDataSetChanged.
	 */
	public ArrayList items;

	public ListDataAdapter(Context context, ArrayList items, ContextMenuHelper itemListener, ListView listView) {
		super(context, itemListener, listView);
		this.items = items;
	}

	@Override
	public int getDataCount() {
		return items.size();
	}

	public void setItems(ArrayList items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public Object getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setItemAt(int position, Object item) {
		items.set(position, item);
		notifyDataSetChanged();
	}

	public void removeItemAt(int position) {
		// Removes by index, since the argument is an int.
		items.remove(position);
		notifyDataSetChanged();
	}
}
