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
        if (titleColored) {
            this.titleView = (TextView) view.findViewById(R.id.textTitle);
        }
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        if (titleView != null) {
            titleView.setTextColor(AbsMainActivity.currentColor);
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        getLandariaActivity().attachListener((ColorFilterListener) this);
    }

    @Override
    public void h() {
        super.h();
        if (l() != null) {
            getLandariaActivity().detachListener((ColorFilterListener) this);
        }
    }
}
