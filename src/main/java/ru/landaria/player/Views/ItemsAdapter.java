package ru.landaria.player.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * The watch list's adapters: rows come from getItemsCount, tinted with colorFilter. After a load
 * error the list shows no rows (the status view stands over it) until setError(false).
 */
public abstract class ItemsAdapter extends BaseAdapter {
    protected final LayoutInflater inflater;
    protected ColorFilter colorFilter;
    private boolean error;

    public ItemsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public abstract int getItemsCount();

    public void setError(boolean error) {
        this.error = error;
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public int getCount() {
        return error ? 0 : getItemsCount();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
