/*
 * Binds artist rows into ItemViewHolder views inflated from the item_artist layout, with the data
 * supplied by a subclass. The base DrawableCursorAdapter calls createViewHolder and
 * bindViewHolder, and these route to createViewHolder3 and bindItem. bindItem reads the row
 * through the abstract getItemAt, asks the abstract getTrackCount for its count, fills the views
 * and then animates the row. The inherited itemListener is treated as a PlaylistPopupController,
 * since getDataSource and getItemListener both cast it to that type.
 */
package ru.landaria.player.Fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.landaria.player.Fragments.local.ItemViewHolder;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.Helpers.popup.PlaylistPopupController;
import ru.landaria.player.R;
import ru.landaria.player.adapters.DrawableCursorAdapter;
import ru.landaria.player.adapters.ViewHolder;
import ru.landaria.player.utils.ResourceUtils;

public abstract class ArtistListAdapter extends DrawableCursorAdapter {
    protected final PlaylistDatabase settings = PlaylistDatabase.getInstance();


    public ArtistListAdapter(Context context, ContextMenuHelper artistClickListener, ListView listView) {
        super(context, artistClickListener, listView);
    }

    /**
     * Casts the inherited itemListener, so it throws ClassCastException if the listener given at
     * construction is not a PlaylistPopupController.
     */
    public PlaylistPopupController getDataSource() {
        return (PlaylistPopupController) itemListener;
    }

    @Override
    protected void bindViewHolder(int position, ViewHolder holder) {
        bindItem(position, (ItemViewHolder) holder);
    }

    @Override
    protected ViewHolder createViewHolder(int viewType, ViewGroup viewGroup) {
        return createViewHolder3(viewType, viewGroup);
    }

    @Override
    public ContextMenuHelper getItemListener() {
        return getDataSource();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Subclasses supply the row at a position; getItem and bindItem both read through this method.
     */
    public abstract ArtistInfo getItemAt(int position);

    protected void bindItem(int position, ItemViewHolder holder) {
        final ArtistInfo item = getItemAt(position);
        bindRow(holder.itemView, position, holder.menuButton);
        holder.titleView.setText(item.title);

        int count = getTrackCount(item, position);

        // -1 means the count is unknown, so the count view is hidden rather than showing -1. Any
        // other value is shown, including 0; for example, 12 gives the tracks string followed by
        // ": 12".
        if (count == -1) {
            holder.countView.setVisibility(View.GONE);
        } else {
            // Set back to VISIBLE because this holder may have been hidden for an earlier row
            // whose count was -1.
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(context.getString(R.string.tracks) + ": " + count);
        }

        animateView(holder.itemView, position);
    }


    protected ItemViewHolder createViewHolder3(int viewType, ViewGroup viewGroup) {
        return new ItemViewHolder(inflateView(R.layout.item_artist, viewGroup), ResourceUtils.resolveAttrResId(R.attr.list_icon_playlist, context));
    }

    /**
     * Return -1 to hide the count for this row.
     */
    protected abstract int getTrackCount(ArtistInfo item, int position);
}
