package ru.landaria.player.Activities;

import android.view.View;

import ru.landaria.player.Widgets.MiddleBiggerWidget;

public class WPrefMiddleBiggerActivity extends WidgetPrefActivity {
    @Override
    public String getWidgetName() {
        return MiddleBiggerWidget.class.getSimpleName();
    }

    @Override
    protected void setupView(final View root) {
        super.setupView(root);
        // INVISIBLE rather than GONE, so the optional view keeps its layout space.
        optionalView.setVisibility(View.INVISIBLE);
    }
}
