/*
 * Holds the folder row's icon, title, subtitle and dots-button views, found once in the inflated
 * layout so each bind reuses them without new lookups.
 */
package ru.landaria.player.Dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.adapters.ViewHolder;

class FolderViewHolder extends ViewHolder {

    ImageView icon;
    TextView titleView;
    TextView subtitleView;
    /**
     * Its tag carries the bound position.
     */
    View menuButton;

    FolderViewHolder(View rootView) {
        super(rootView);
        icon = (ImageView) rootView.findViewById(R.id.imageIcon);
        titleView = (TextView) rootView.findViewById(R.id.textTitle);
        subtitleView = (TextView) rootView.findViewById(R.id.textSubTitle);
        menuButton = rootView.findViewById(R.id.imageDots);
    }

}
