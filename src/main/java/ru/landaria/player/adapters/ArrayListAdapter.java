/*
 * Adapter over a caller-supplied ArrayList, where getItemAt returns elements but getItem returns
 * null and item ids are always 0.
 */
package ru.landaria.player.adapters;

import android.content.Context;

import java.util.ArrayList;

public abstract class ArrayListAdapter extends BaseContextAdapter {

	public ArrayList items;

	public ArrayListAdapter(Context context, ArrayList items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public void addItem(int index, Object item) {
		items.add(index, item);
		// Every change through this class refreshes the list. Changes made directly on the shared
		// list need their own notifyDataSetChanged call.
		notifyDataSetChanged();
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
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
