/*
 * Expandable main-menu section whose title, icon and saved-state key come from layout attributes.
 * Each change of the expanded state is written to preferences under that key. Theme attributes
 * decide whether a color filter tints the background, or the icon, title and indicator, or both.
 */
package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.Styleables;
import ru.landaria.player.utils.ResourceUtils;

public class CompoundMainMenu extends CompoundExpandable {
    /**
     * Preference key that holds the expanded state.
     */
    final String expandedKey;
    final boolean filterBackground;
    final boolean filterText;

    public CompoundMainMenu(Context context) {
        this(context, null);
    }

    public CompoundMainMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompoundMainMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        filterBackground = ResourceUtils.getBoolean2(R.attr.menu_filter_to_background, context);
        // !filterBackground is passed to getBooleanOr as the fallback for the text flag.
        filterText = ResourceUtils.getBooleanOr(R.attr.menu_filter_to_text, context, !filterBackground);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.CompoundMainMenu, 0, 0);
        String title = a.getString(0);
        int resId = a.getResourceId(1, 0);
        expandedKey = a.getString(2);

        a.recycle();

        iconView.setImageResource(resId);
        titleView.setText(title);

        // Dividers are drawn between the inner items and between this view's own children, each
        // only if the theme supplies a drawable.
        setDividers((LinearLayout) findViewById(R.id.linearContainer), R.attr.menu_divider, LinearLayout.SHOW_DIVIDER_MIDDLE, context);
        setDividers(this, R.attr.menu_divider_outer, LinearLayout.SHOW_DIVIDER_MIDDLE, context);
    }

    /**
     * Leaves the layout untouched when the attribute resolves to no drawable, so its existing
     * divider settings stay.
     */
    public static void setDividers(LinearLayout linearLayout, int drawableId, int sdmFlag, Context context) {
        Drawable dr = ResourceUtils.getDrawableOrNull(drawableId, context);
        if (dr != null) {
            linearLayout.setDividerDrawable(dr);
            linearLayout.setShowDividers(sdmFlag);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.compound_main_menu;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (filterBackground)
            super.setColorFilter(cf);
        if (filterText) {
            iconView.setColorFilter(cf);
            // The title takes the activity's current color rather than the filter itself.
            titleView.setTextColor(AbsMainActivity.currentColor);
            indicatorView.setColorFilter(cf);
        }
    }

    @Override
    protected void setExpandedValue(boolean expanded) {
        super.setExpandedValue(expanded);
        // The superclass records the new state first; apply then saves it to preferences
        // asynchronously.
        App.getPreferences().edit().putBoolean(expandedKey, expanded).apply();
    }
}
