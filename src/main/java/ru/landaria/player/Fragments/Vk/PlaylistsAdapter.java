/*
 * Lists audio albums as titled rows for the playlists page. Whether the albums are the user's own
 * is fixed at construction from the fragment's list kind. Only then do rows show a menu button
 * wired to this adapter, and only then do dots clicks reach the parent's handling. The selected
 * row gets the selected background and the other rows get the themed item background.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Fragments.local.ItemViewHolder;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.R;
import ru.landaria.player.adapters.ListDataAdapter;
import ru.landaria.player.adapters.ViewHolder;
import ru.landaria.player.utils.ResourceUtils;

public class PlaylistsAdapter extends ListDataAdapter implements View.OnClickListener {
    final PlaylistsVkFragment fragment;
    protected final Drawable background;
    private final boolean ownPlaylists;

    @Override
    protected ViewHolder createViewHolder(int position, ViewGroup parent) {
        return createHolder(position, parent);
    }

    @Override
    protected void bindViewHolder(int position, ViewHolder holder) {
        bindHolder(position, (ItemViewHolder)holder);
    }

    public PlaylistsAdapter(PlaylistsVkFragment fragment, Context context, ArrayList<AudioAlbum> content,
                            ContextMenuHelper contextHelper, ListView lv){
        super(context, content, contextHelper, lv);
        this.fragment = fragment;
        background = ResourceUtils.getDrawableOrNull(R.attr.list_item_background, context);
        // Read once, so a later change to fragment.state.list does not affect an existing adapter.
        ownPlaylists = fragment.state.list == ItemList.MyPlaylistsVk;
    }

    protected ItemViewHolder createHolder(int position, ViewGroup parent) {
        ItemViewHolder holder = new ItemViewHolder(inflateView(R.layout.item_artist, parent),
                ResourceUtils.resolveAttrResId(R.attr.list_icon_playlist, context));
        holder.countView.setVisibility(View.GONE);
        return holder;
    }

    @SuppressWarnings("deprecation")
    protected void bindHolder(int position, ItemViewHolder holder) {
        AudioAlbum item = (AudioAlbum)getItemAt(position);
        // Both branches set a background because a recycled row may still carry the selected
        // background from an earlier position. The themed background may be null, and setting null
        // clears the background.
        if (selectedPos == position){
            holder.itemView.setBackgroundResource(selectedBackground);
        } else {
            holder.itemView.setBackgroundDrawable(background);
        }
        holder.titleView.setText(item.title);
        if (ownPlaylists) {
            // The position is stored as the button's tag on every bind; otherwise a recycled
            // button would keep the tag of an older row.
            holder.menuButton.setTag(position);
            holder.menuButton.setOnClickListener(this);
        } else holder.menuButton.setVisibility(View.INVISIBLE);
        animateView(holder.itemView, position);
    }

    @Override
    public void onDotsClick(int position, View v) {
        // Dots clicks on albums the user does not own are dropped here.
        if (ownPlaylists){
            super.onDotsClick(position, v);
        }
    }
}
