/*
 * Lists string items with one checkbox each, backed by a boolean array that is the caller's own
 * array, not a copy. toggle flips one entry in place and refreshes the list, and getView only
 * mirrors the array into the buttons.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.R;
import ru.landaria.player.adapters.BaseContextAdapter;
import ru.landaria.player.utils.ResourceUtils;

public class PrefMultipleAdapter extends BaseContextAdapter {
    /**
     * Indexed like items; it must be at least as long as items, or getView throws for the extra
     * rows.
     */
    public boolean[] checked;
    public final String[] items;
    final PrefMultipleDialog dialog;

    public PrefMultipleAdapter(PrefMultipleDialog dialog, Context context, boolean[] selections, String[] items) {
        super(context);
        this.dialog = dialog;
        this.checked = selections;
        this.items = items;

    }

    public void toggle(int which) {
        checked[which] = !checked[which];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioItemHolder holder;
        if (convertView == null) {
            convertView = inflateView(R.layout.item_preset, parent);
            // The close icon of the shared preset layout is hidden once per inflated view, and
            // recycled views keep it hidden.
            convertView.findViewById(R.id.imageClose).setVisibility(View.GONE);
            holder = new RadioItemHolder(convertView);
            convertView.setTag(holder);
            holder.radioButton.setButtonDrawable(ResourceUtils.resolveAttrResId(R.attr.pref_dialog_checkbox,context));
        } else {
            holder = (RadioItemHolder) convertView.getTag();
        }
        holder.titleView.setText(items[position]);

        // Removing the listener first keeps setChecked from firing a listener left on a recycled
        // button.
        holder.radioButton.setOnCheckedChangeListener(null);
        if (checked[position]) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }

        return convertView;
    }
}
