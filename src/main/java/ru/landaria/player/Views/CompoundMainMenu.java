/*
 * A menu entry that expands and collapses like its superclass and saves each change of that state.
 * It reads a title, an icon and a preference key from its XML attributes. Every later call to
 * setExpandedValue stores the new state as a boolean under that key in the default shared
 * preferences.
 */
package ru.landaria.player.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import ru.landaria.player.R;
import ru.landaria.player.Views.Compound.CompoundExpandable;
import ru.landaria.player.Styleables;
import ru.landaria.player.utils.ResourceUtils;

public class CompoundMainMenu extends CompoundExpandable {
    final String preferenceKey;

    public CompoundMainMenu(Context context) {
        this(context, null);
    }

    public CompoundMainMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attribute indexes follow Styleables.CompoundMainMenu: 0 title, 1 icon, 2 preference key. A
     * missing icon falls back to resource 0.
     */
    public CompoundMainMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Draws a divider between the child views only, inset by 8 dp, using the selector_menu
        // drawable.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(getResources().getDrawable(R.drawable.selector_menu));
        setDividerPadding(ResourceUtils.dpToPx(8));
        TypedArray t = context.obtainStyledAttributes(attrs, Styleables.CompoundMainMenu, 0, 0);
        String title = t.getString(0);
        int icon = t.getResourceId(1, 0);
        preferenceKey = t.getString(2);
        // Recycling must come after all three reads, because a recycled TypedArray can no longer
        // be read.
        t.recycle();
        // iconView and titleView are inherited and are already usable once super() has returned.
        iconView.setImageResource(icon);
        titleView.setText(title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.compound_main_menu;
    }

    @Override
    protected void setExpandedValue(boolean value) {
        super.setExpandedValue(value);
        // The superclass updates its state first, then the value is saved; apply() writes to disk
        // asynchronously, so the call does not block the UI thread.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(preferenceKey, value).apply();
    }
}
