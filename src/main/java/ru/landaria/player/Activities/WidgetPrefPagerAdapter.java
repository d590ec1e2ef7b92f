package ru.landaria.player.Activities;

import android.view.View;

import ru.landaria.player.R;

/**
 * The two tabs under the widget preview: colours and cover, then the text lines.
 */
class WidgetPrefPagerAdapter extends PrefTabsPagerAdapter {
    final BaseWidgetPrefActivity activity;

    WidgetPrefPagerAdapter(BaseWidgetPrefActivity activity) {
        super(activity, R.layout.widget_pref_colors);
        this.activity = activity;
    }

    @Override
    void bindColors(View view) {
        activity.bindBackgroundButtons(view);
    }

    @Override
    void bindText(View view) {
        activity.bindTextControls(view);
    }
}
