/*
 * Holds the image, title and subtitle views of a list row. It looks up the text views by id and
 * takes the image either from the caller or from the row's imageIcon view.
 */
package ru.landaria.player.Fragments.Vk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.adapters.ViewHolder;

public class VkItemHolder extends ViewHolder {
    public final ImageView image;
    public final TextView title;
    public final TextView subtitle;

    public VkItemHolder(View itemView, ImageView image) {
        super(itemView);
        this.image = image;
        title = (TextView) itemView.findViewById(R.id.textTitle);
        subtitle = (TextView) itemView.findViewById(R.id.textSubTitle);
    }

    public VkItemHolder(View itemView) {
        this(itemView, (ImageView) itemView.findViewById(R.id.imageIcon));
    }
}
