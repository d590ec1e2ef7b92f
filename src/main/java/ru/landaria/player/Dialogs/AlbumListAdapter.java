/*
 * Adapts a list of AudioAlbum objects into rows that show only each album's title. It reuses the
 * artist row layout with a playlist icon, and hides that layout's count and menu button.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.R;
import ru.landaria.player.Fragments.local.ItemViewHolder;
import ru.landaria.player.adapters.ArrayListAdapter;
import ru.landaria.player.utils.ResourceUtils;

class AlbumListAdapter extends ArrayListAdapter {

    AlbumListAdapter(Context context, ArrayList items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows build their holder once and hide the extras. Recycled rows reuse the holder
        // stored as the view's tag, so only the title is rebound for each position.
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = inflateView(R.layout.item_artist, parent);
            holder = new ItemViewHolder(convertView, ResourceUtils.resolveAttrResId(R.attr.list_icon_playlist, context));
            holder.countView.setVisibility(View.GONE);
            holder.menuButton.setVisibility(View.GONE);
            convertView.setBackgroundDrawable(null);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        // Every item must be an AudioAlbum, or this cast throws.
        holder.titleView.setText(((AudioAlbum) getItemAt(position)).title);
        return convertView;
    }
}
