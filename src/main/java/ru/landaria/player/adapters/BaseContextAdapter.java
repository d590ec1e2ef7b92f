/*
 * Adapter base that keeps the Context and its LayoutInflater for subclasses and gives placeholder
 * results for getItem and getItemId.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ru.landaria.player.Activities.ThemedActivity;

public abstract class BaseContextAdapter extends BaseAdapter {

	protected final Context context;
	private final LayoutInflater inflater;

	public BaseContextAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	protected View inflateView(int resource, ViewGroup parent) {
		View newView = null;

		// Inflation failures inside a ThemedActivity go to that activity and leave the result
		// null. Anywhere else, they are rethrown unchecked.
		try {
			newView = inflater.inflate(resource, parent, false);
		} catch (Throwable e) {
			if (context instanceof ThemedActivity) {
				((ThemedActivity) context).handleThemeError(e);
			} else {
				throw new RuntimeException(e);
			}
		}

		return newView;
	}
}
