package ru.landaria.player.Activities;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.R;

/**
 * The two tabs under a settings preview (widget or notification): the colours tab, then the text
 * lines. Subclasses bind each tab's controls to their screen.
 */
abstract class PrefTabsPagerAdapter extends PagerAdapter {
    private final Context context;
    private final int colorsLayout;

    PrefTabsPagerAdapter(Context context, int colorsLayout) {
        this.context = context;
        this.colorsLayout = colorsLayout;
    }

    abstract void bindColors(View view);

    abstract void bindText(View view);

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tab_colors : R.string.tab_text);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        if (position == 0) {
            view = inflater.inflate(colorsLayout, container, false);
            bindColors(view);
        } else {
            view = inflater.inflate(R.layout.pref_text_tab, container, false);
            bindText(view);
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
