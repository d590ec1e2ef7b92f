/*
 * Adapter over a database Cursor that a subclass supplies through queryCursor. The first query
 * uses an empty filter, and applyFilter swaps in a new cursor. release closes the cursor, after
 * which getDataCount must not be called.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import ru.landaria.player.Helpers.popup.ContextMenuHelper;

public abstract class CursorListAdapter extends AnimatedListAdapter {

	protected Cursor cursor;

	public CursorListAdapter(Context context, ContextMenuHelper itemListener, ListView listView) {
		super(context, itemListener, listView);
		// This runs inside the super constructor chain, so queryCursor cannot rely on fields that
		// subclass constructors set.
		cursor = queryCursor("");
	}

	public abstract Cursor queryCursor(String filterString);

	public void applyFilter(String filterString) {
		Cursor old = cursor;
		cursor = queryCursor(filterString != null ? filterString.trim() : "");
		notifyDataSetChanged();
		// The old cursor is closed only after the list has been told to use the new one.
		old.close();
	}

	@Override
	public void onDotsClick(int position, View caller) {
		super.onDotsClick(position, caller);
		((View) caller.getParent()).setActivated(true);
	}

	@Override
	public void release() {
		super.release();
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public int getDataCount() {
		return cursor.getCount();
	}
}
