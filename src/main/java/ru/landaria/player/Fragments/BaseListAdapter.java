package ru.landaria.player.fragments;

import android.content.Context;

import ru.landaria.player.views.ItemsAdapter;

/**
 * A list whose rows all carry the same icon, set per menu item.
 */
abstract class BaseListAdapter extends ItemsAdapter {
    protected int iconResId;

    public BaseListAdapter(Context context, int iconResId) {
        super(context);
        this.iconResId = iconResId;
    }

    public void setIcon(int iconResId) {
        this.iconResId = iconResId;
    }
}
