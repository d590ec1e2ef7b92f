package ru.landaria.player.Activities;

import android.view.View;

import ru.landaria.player.R;

/**
 * The two tabs under the notification preview: colours and the small-only switch, then the text lines.
 */
class NotifPrefPagerAdapter2 extends PrefTabsPagerAdapter {
    final NotifPrefActivity activity;

    NotifPrefPagerAdapter2(NotifPrefActivity activity) {
        super(activity, R.layout.notif_pref_colors);
        this.activity = activity;
    }

    @Override
    void bindColors(View view) {
        activity.bindColorControls(view);
    }

    @Override
    void bindText(View view) {
        activity.bindTextControls(view);
    }
}
