/*
 * Supplies playlist rows, each a single TextView whose left drawable is the adapter's icon and
 * whose text is the fragment's title at that position.
 */
package ru.landaria.player.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.landaria.player.R;

class PlaylistsAdapter extends BaseListAdapter  {
    final ListWearFragment fragment;
    public PlaylistsAdapter(ListWearFragment fragment, Context context, int stringListResId) {
        super(context, stringListResId);
        this.fragment = fragment;
    }

    @Override
    public int getItemsCount() {
        return fragment.titles.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_playlist, parent, false);
        // The cast relies on the root view of item_playlist being a TextView; the drawable is set
        // again on every bind, recycled rows included.
        TextView itemText = (TextView) convertView;
        itemText.setCompoundDrawablesWithIntrinsicBounds(fragment.getResources().getDrawable(iconResId), null, null, null);
        itemText.setText(fragment.titles[position]);

        return convertView;
    }

}
