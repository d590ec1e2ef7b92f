/*
 * Supplies a mixed list of folder and track rows from the fragment: ids.length gives the number of
 * leading folder rows and titles.length gives the total. Row views are inflated once, and their
 * children are cached in a TrackHolder tag. For each position the adapter picks one of three looks
 * (folder, current track or other track), then fills the title and key from the same index.
 */
package ru.landaria.player.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.views.ItemsAdapter;

/**
 * Rows hold the folders first, then the tracks. playPosition counts tracks only, not folders.
 */
class FoldersAdapter extends ItemsAdapter {
    final ListWearFragment fragment;

    public FoldersAdapter(ListWearFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public int getItemsCount() {
        return fragment.titles.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Drawable drawable;
        TrackHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_track, null);
            holder = new TrackHolder();
            holder.title = (TextView) convertView.findViewById(R.id.textTitle);
            holder.artist = (TextView) convertView.findViewById(R.id.textArtist);
            holder.icon = (ImageView) convertView.findViewById(R.id.circle);
            holder.layout = convertView.findViewById(R.id.linearItem);
            convertView.setTag(holder);
        } else {
            holder = (TrackHolder) convertView.getTag();
        }
        // folders come first, tracks follow them
        if (position < fragment.ids.length) {
            holder.layout.setBackground(null);
            holder.icon.setImageResource(R.drawable.icon_folder);
        } else if (position - fragment.ids.length == fragment.playPosition) {
            // A new drawable is fetched and tinted with the adapter's colorFilter each time the
            // current row is bound.
            drawable = fragment.getResources().getDrawable(R.drawable.tracks_selector);
            drawable.setColorFilter(colorFilter);
            holder.layout.setBackground(drawable);
            if (fragment.scrolling) {
                holder.icon.setImageResource(R.drawable.icon_play);
            } else {
                holder.icon.setImageResource(R.drawable.icon_pause);
            }
        } else {
            holder.layout.setBackground(null);
            holder.icon.setImageResource(R.drawable.icon_music);
        }

        holder.title.setText(fragment.titles[position]);
        holder.artist.setText(fragment.keys[position]);
        return convertView;
    }

}
