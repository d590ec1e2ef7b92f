/*
 * Supplies album rows to a list: the row count is the length of the fragment's titles array, and
 * each row shows one title, the key at the same index as subtitle, and the adapter's shared icon.
 * Recycled row views are reused through a holder kept in the view's tag.
 */
package ru.landaria.player.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.R;

/**
 * Album rows are built from fragment.titles and fragment.keys. keys must be at least as
 * long as titles.
 */
class AlbumsAdapter extends BaseListAdapter {
    final ListWearFragment fragment;

    public AlbumsAdapter(ListWearFragment fragment, Context context, int stringListResId) {
        super(context, stringListResId);
        this.fragment = fragment;
    }

    @Override
    public int getItemsCount() {
        return fragment.titles.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        // Only a freshly inflated row gets a new holder; recycled rows carry theirs in the tag, so
        // the tag has to stay set on every row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_album, parent, false);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        holder.title.setText(fragment.titles[position]);
        holder.subtitle.setText(fragment.keys[position]);
        holder.icon.setImageResource(this.iconResId);
        return convertView;
    }

}
