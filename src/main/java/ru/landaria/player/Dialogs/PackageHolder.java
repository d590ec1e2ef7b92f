/*
 * Holds the views of one item_theme row, looked up once by id, so PackageAdapter can rebind a
 * recycled row through the view tag without calling findViewById again.
 */
package ru.landaria.player.Dialogs;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.landaria.player.R;

public class PackageHolder {

    public final CompoundButton radioButton;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView iconView;
    public final LinearLayout itemLayout;

    public PackageHolder(View view) {
        radioButton = (CompoundButton) view.findViewById(R.id.radioPreset);
        titleView = (TextView) view.findViewById(R.id.textTitle);
        itemLayout = (LinearLayout) view.findViewById(R.id.linearItem);
        iconView = (ImageView) view.findViewById(R.id.imageIcon);
        subtitleView = (TextView) view.findViewById(R.id.textSubTitle);
    }
}
