/*
 * Shows a plain array of artist name strings as simple rows, using the same artist row layout as
 * the album list with the count and menu button hidden. The array can be swapped later, and the
 * list then redraws.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.R;
import ru.landaria.player.Fragments.local.ItemViewHolder;
import ru.landaria.player.adapters.BaseContextAdapter;
import ru.landaria.player.utils.ResourceUtils;

public class ArtistNamesAdapter extends BaseContextAdapter {
    /**
     * The array must not be null, because getCount reads its length directly.
     */
    public String[] items;

    public ArtistNamesAdapter(Context context, String[] items) {
        super(context);
        this.items = items;
    }

    /**
     * Replaces the whole array and tells the attached list to rebind every row.
     */
    public void setItems(String[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row gets a fresh holder with its extras hidden. A recycled row takes its holder
        // back from the view's tag.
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
        holder.titleView.setText(items[position]);
        return convertView;
    }
}
