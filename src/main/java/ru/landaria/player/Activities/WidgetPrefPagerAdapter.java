package ru.landaria.player.Activities;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.R;

/**
 * The two tabs under the widget preview: colours and cover, then the text lines.
 */
class WidgetPrefPagerAdapter extends PagerAdapter {
    final BaseWidgetPrefActivity activity;

    WidgetPrefPagerAdapter(BaseWidgetPrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.tab_colors : R.string.tab_text);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view;
        if (position == 0) {
            view = inflater.inflate(R.layout.widget_pref_colors, container, false);
            activity.bindBackgroundButtons(view);
        } else {
            view = inflater.inflate(R.layout.pref_text_tab, container, false);
            activity.bindTextControls(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
