/*
 * Lays albums out as fixed-width grid cells on top of the album list adapter, reusing its cursor
 * query, cover loading and text binding. Each cell's width comes from the constructor, and the
 * cover is sized to a square inside it. The first row's background is captured once for the base
 * adapter. An optional play button carries its position as a tag, set on each bind, so the one
 * click listener created with the cell reports whichever album the cell currently shows, using the
 * play-all action.
 */
package ru.landaria.player.Fragments.local;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.landaria.player.R;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.adapters.ViewHolder;

class AlbumGridAdapter extends AlbumListAdapter {
    final AlbumFragment fragment;

    private final int itemWidth;
    private final int layoutRes;
    private boolean backgroundCaptured;

    @Override
    protected ViewHolder createViewHolder(int position, ViewGroup parent) {
        return createView(position, parent);
    }

    @Override
    protected void bindViewHolder(int p, ViewHolder holder) {
        bindAlbum(p, (AlbumViewHolder) holder);
    }

    public AlbumGridAdapter(AlbumFragment fragment, Context context, ContextMenuHelper helper, ListView listView, int layoutRes, int itemWidth) {
        super(fragment, context, helper, listView);
        this.fragment = fragment;
        this.layoutRes = layoutRes;
        this.itemWidth = itemWidth;
    }

    @Override
    protected void bindRow(View view, int p, View c) {
        // The flag makes the capture run once even when the first background read is null, so
        // later rows never overwrite it.
        if (defaultBackground == null && !backgroundCaptured) {
            defaultBackground = view.getBackground();
            backgroundCaptured = true;
        }
        super.bindRow(view, p, c);
    }

    @Override
    protected void bindAlbum(int p, AlbumViewHolder holder) {
        super.bindAlbum(p, holder);
        if (holder.playButton != null) {
            // Rebinding a recycled cell replaces the tag, which the click listener below reads at
            // click time, so no new listener is made per bind.
            holder.playButton.setTag(p);
        }
    }

    @Override
    protected void animateView(View view, int position) {
        // grid items are not animated
    }

    @Override
    protected AlbumViewHolder createView(int position, ViewGroup parent) {
        View row = inflateView(layoutRes, parent);
        final AlbumViewHolder holder = new AlbumViewHolder(row);
        ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = itemWidth;
        }
        ViewGroup.MarginLayoutParams mllp = (ViewGroup.MarginLayoutParams) holder.coverView.getLayoutParams();
        if (mllp != null) {
            // The cover fills the cell width minus its horizontal margins and is made square; for
            // example, a 300 px cell with 8 px margins on each side gives a 284 x 284 cover.
            mllp.width = itemWidth - (mllp.leftMargin + mllp.rightMargin);
            mllp.height = mllp.width;
        }
        if (holder.playButton != null) {
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onMenuItemSelected(R.id.itemPlayAll, (Integer) holder.playButton.getTag());
                }
            });
        }
        return holder;
    }
}
