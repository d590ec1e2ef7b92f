/*
 * Colors a dialog's title with the activity's current color whenever the color filter changes. The
 * dialog registers as a listener when its activity is created and unregisters when its view is
 * destroyed.
 */
package ru.landaria.player.Dialogs;

import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.R;

public abstract class BaseColoredDialog extends AbsThemedDialog implements ColorFilterListener {

    protected TextView titleView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // titleView stays null unless titleColored is set, which turns onColorFilterChanged into a
        // no-op.
        if (titleColored) {
            this.titleView = (TextView) view.findViewById(R.id.textTitle);
        }
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        if (titleView != null) {
            // The passed filter is ignored; the color comes from the shared
            // AbsMainActivity.currentColor.
            titleView.setTextColor(AbsMainActivity.currentColor);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLandariaActivity().attachListener((ColorFilterListener) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The check skips unregistering when the fragment is already detached from its activity.
        if (getActivity() != null) {
            getLandariaActivity().detachListener((ColorFilterListener) this);
        }
    }
}
