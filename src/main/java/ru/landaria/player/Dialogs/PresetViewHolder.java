/*
 * Holds the radio button, title and close image of one preset list row, looked up once when the
 * row view is created so that rebinding needs no further findViewById calls.
 */
package ru.landaria.player.Dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.landaria.player.R;

class PresetViewHolder {
    public final RadioButton radioPreset;
    public final TextView titleView;
    public final ImageView closeImage;

    public PresetViewHolder(View itemView) {
        radioPreset = (RadioButton) itemView.findViewById(R.id.radioPreset);
        titleView = (TextView) itemView.findViewById(R.id.textItem);
        closeImage = (ImageView) itemView.findViewById(R.id.imageClose);
    }
}
