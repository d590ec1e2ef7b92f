/*
 * Caches the title, count, menu and icon views of a name-and-count row and sets its fixed icon
 * once at creation.
 */
package ru.landaria.player.Fragments.local;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.adapters.ViewHolder;

public class ItemViewHolder extends ViewHolder {
    public final ImageView iconView;

    public final TextView titleView;

    public final TextView countView;
    public final ImageView menuButton;

    public ItemViewHolder(View root, int iconResource) {
        super(root);
        titleView = (TextView) root.findViewById(R.id.textTitle);
        countView = (TextView) root.findViewById(R.id.textCount);
        menuButton = (ImageView) root.findViewById(R.id.imageDots);
        iconView = (ImageView) root.findViewById(R.id.imageIcon);
        // The layout must contain an imageIcon view, since the icon is set here directly.
        iconView.setImageResource(iconResource);
    }
}
