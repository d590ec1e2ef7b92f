/*
 * Supplies track rows for a list, reading titles, keys, playPosition and scrolling straight from
 * the owning fragment on each getView call. Each row is inflated once, its child views are looked
 * up and kept in a TrackHolder set as the tag, and the row is then refilled for whatever position
 * it is reused at. Because the highlight is decided at bind time, a change to playPosition or
 * scrolling only shows once the list rebinds its rows.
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
 * Track rows are built from fragment.titles and fragment.keys. The row at
 * fragment.playPosition is highlighted.
 */
class AudiosAdapter extends ItemsAdapter {
    final ListWearFragment fragment;

    @Override
    public int getItemsCount() {
        return fragment.titles.length;
    }

    public AudiosAdapter(ListWearFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrackHolder holder;
        Drawable drawable;
        if (convertView == null) {
            // Inflated with no parent, so the root layout parameters of item_track are not applied
            // against the list at inflation.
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
        // Both branches set the background and the icon, because a recycled view may still carry
        // the highlight or icon of the row it showed before.
        if (position == fragment.playPosition) {
            drawable = fragment.getResources().getDrawable(R.drawable.tracks_selector);
            drawable.setColorFilter(colorFilter);
            holder.layout.setBackground(drawable);

            // The current row shows the play icon when scrolling is true and the pause icon
            // otherwise.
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
