/*
 * Holds the views of one album row or grid cell; the cover is passed in for list rows that build
 * it separately, or looked up by the imageIcon id otherwise.
 */
package ru.landaria.player.Fragments.local;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.adapters.ViewHolder;

class AlbumViewHolder extends ViewHolder {
    public final ImageView coverView;

    public final TextView titleView;

    public final TextView subtitleView;
    public final ImageView menuButton;

    /**
     * trackCountView and playButton are null when the layout has no such view, and the adapters
     * check for that before using them.
     */
    public final TextView trackCountView;

    public final View playButton;

    public AlbumViewHolder(View root, ImageView cover) {
        super(root);
        coverView = cover;
        titleView = (TextView) root.findViewById(R.id.textTitle);
        subtitleView = (TextView) root.findViewById(R.id.textSubTitle);
        menuButton = (ImageView) root.findViewById(R.id.imageDots);
        trackCountView = (TextView) root.findViewById(R.id.textCount);
        playButton = root.findViewById(R.id.imagePlay);
    }

    public AlbumViewHolder(View root) {
        this(root, (ImageView) root.findViewById(R.id.imageIcon));
    }
}
