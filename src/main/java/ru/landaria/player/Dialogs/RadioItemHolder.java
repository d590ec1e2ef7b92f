/*
 * Holds a row's radio button and title view, found once by id, so they need not be looked up
 * again.
 */
package ru.landaria.player.Dialogs;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.landaria.player.R;

public class RadioItemHolder {

    public final CompoundButton radioButton;
    public final TextView titleView;

    public RadioItemHolder(View view) {
        radioButton = (CompoundButton) view.findViewById(R.id.radioPreset);
        titleView = (TextView) view.findViewById(R.id.textItem);
    }
}
