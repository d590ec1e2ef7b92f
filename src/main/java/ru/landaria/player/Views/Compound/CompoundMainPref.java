/*
 * Expandable settings section with a title, and an optional icon, taken from attributes. While
 * expanded, and if the theme lets the filter reach text, its icon, indicator and title take the
 * activity's current accent. When collapsed, they return to the unfiltered look. A new color
 * filter is also passed on to each direct child of the container that implements
 * ColorFilterListener.
 */
package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.View;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.R;
import ru.landaria.player.Styleables;
import ru.landaria.player.utils.ResourceUtils;

public class CompoundMainPref extends CompoundExpandable {
    private final boolean filterBackground;
    /**
     * Whether the icon, indicator and title follow the color filter; the inverse of
     * filterBackground is passed as the fallback.
     */
    boolean filterText;
    private final int normalTextColor;

    public CompoundMainPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompoundMainPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDividerPadding(ResourceUtils.dpToPx(8));

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SettingsMainAttrs, 0, 0);
        String title = a.getString(0);
        int resId = a.getResourceId(1, 0);

        a.recycle();

        // A resId of 0 means no icon attribute, leaving the layout's own image.
        if (resId != 0)
            iconView.setImageResource(resId);
        titleView.setText(title);

        // Captured before any filter is applied, so collapsing can restore the layout's title
        // color.
        normalTextColor = titleView.getCurrentTextColor();

        filterBackground = ResourceUtils.getBoolean2(R.attr.pref_filter_to_background, context);
        filterText = ResourceUtils.getBooleanOr(R.attr.pref_filter_to_text, context, !filterBackground);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.compound_main_pref;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (filterBackground)
            super.setColorFilter(cf);
        // A collapsed section keeps its plain colors when a new filter arrives.
        if (filterText && expanded)
            setColorFilterExpanded(cf);
        // Children are notified whatever the flags, so nested rows can apply the filter
        // themselves.
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View con = container.getChildAt(i);
            if (con instanceof ColorFilterListener) {
                ((ColorFilterListener) con).onColorFilterChanged(cf);
            }
        }
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        if (filterText) {
            if (expanded) {
                indicatorView.setColorFilter(AbsMainActivity.currentColorFilter);
                iconView.setColorFilter(AbsMainActivity.currentColorFilter);
                titleView.setTextColor(AbsMainActivity.currentColor);
            } else {
                indicatorView.setColorFilter(null);
                iconView.setColorFilter(null);
                titleView.setTextColor(normalTextColor);
            }
        }
    }

    protected void setColorFilterExpanded(ColorFilter cf) {
        indicatorView.setColorFilter(cf);
        iconView.setColorFilter(cf);
        titleView.setTextColor(AbsMainActivity.currentColor);
    }
}
