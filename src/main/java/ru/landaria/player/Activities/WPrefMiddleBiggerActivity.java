package ru.landaria.player.Activities;

import android.view.View;

import ru.landaria.player.Widgets.MiddleBiggerWidget;

public class WPrefMiddleBiggerActivity extends BaseWidgetPrefActivity {
    @Override
    public String getWidgetName() {
        return MiddleBiggerWidget.class.getSimpleName();
    }

    @Override
    protected void bindBackgroundButtons(final View root) {
        super.bindBackgroundButtons(root);
        // INVISIBLE rather than GONE, so the cover check box keeps its layout space.
        coverCheck.setVisibility(View.INVISIBLE);
    }
}
