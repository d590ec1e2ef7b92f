/*
 * Lists genres with their track counts from a cursor query that takes the search text, reusing the
 * artist row layout with a genre icon. Each row shows the genre name from column 0 and a count
 * label from column 1, and getItem returns the genre name.
 */
package ru.landaria.player.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.landaria.player.R;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.adapters.DrawableCursorAdapter;
import ru.landaria.player.adapters.ViewHolder;
import ru.landaria.player.utils.ResourceUtils;

class GenreListAdapter extends DrawableCursorAdapter {
    /**
     * Resolved once in the constructor so binding does no resource lookup per row.
     */
    private final String tracksLabel;

    @Override
    protected ViewHolder createViewHolder(int position, ViewGroup parent) {
        return createView(position, parent);
    }

    @Override
    protected void bindViewHolder(int p, ViewHolder holder) {
        bindGenre(p, (ItemViewHolder) holder);
    }

    public GenreListAdapter(Context context, ContextMenuHelper dataLoader, ListView listView) {
        super(context, dataLoader, listView);
        tracksLabel = context.getResources().getString(R.string.tracks);
    }

    protected ItemViewHolder createView(int position, ViewGroup parent) {
        // The genre icon is set once when the row is created, since it is the same for every row.
        return new ItemViewHolder(inflateView(R.layout.item_artist, parent),
                ResourceUtils.resolveAttrResId(R.attr.list_icon_genre, context));
    }

    protected void bindGenre(int p, ItemViewHolder holder) {
        bindRow(holder.itemView, p, holder.menuButton);

        holder.titleView.setText(cursor.getString(0));
        // With a label of "Tracks" and a count of 5 this shows "Tracks: 5".
        holder.countView.setText(tracksLabel + ": " + cursor.getInt(1));

        animateView(holder.itemView, p);
    }

    @Override
    public Cursor queryCursor(String filterString) {
        return GenresFragment.queryGenreCounts(filterString);
    }

    @Override
    public Object getItem(int position) {
        cursor.moveToPosition(position);
        return cursor.getString(0);
    }
}
