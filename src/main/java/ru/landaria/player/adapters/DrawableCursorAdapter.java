/*
 * Cursor adapter that positions the cursor on a row and paints that row highlighted or with the
 * theme's default background.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import ru.landaria.player.R;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.utils.ResourceUtils;

public abstract class DrawableCursorAdapter extends CursorListAdapter {

	protected Drawable defaultBackground;

	public DrawableCursorAdapter(Context context, ContextMenuHelper itemListener, ListView listView) {
		super(context, itemListener, listView);
		defaultBackground = ResourceUtils.getDrawableOrNull(R.attr.list_item_background, context);
	}

	protected void bindRow(View view, int position, View dotsButton) {
		// The cursor is left on this row, so callers read its columns after bindRow returns.
		cursor.moveToPosition(position);
		dotsButton.setTag(position);
		dotsButton.setOnClickListener(this);

		if (selectedPos == position) {
			view.setBackgroundResource(selectedBackground);
			view.setActivated(true);
		} else {
			// If the theme gives no item background, the background is cleared to no drawable.
			if (defaultBackground == null)
				view.setBackgroundResource(0);
			else
				view.setBackgroundDrawable(defaultBackground);
			view.setActivated(false);
		}
	}
}
