package ru.landaria.player.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.R;

/**
 * The views of a title-and-subtitle row.
 */
class ItemHolder {
    final TextView title;
    final TextView subtitle;
    final ImageView icon;

    ItemHolder(View row) {
        title = (TextView) row.findViewById(R.id.textTitle);
        subtitle = (TextView) row.findViewById(R.id.textSubTitle);
        icon = (ImageView) row.findViewById(R.id.imageIcon);
    }
}
