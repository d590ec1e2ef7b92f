/*
 * Shows preset names as single-choice rows. The row at selectedIndex gets a checked radio button,
 * the activated state and the themed selected background, tinted with the current color filter
 * when colored selection is on. setSelectedIndex moves the mark and refreshes the list, and an
 * index outside the array marks no row.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.R;
import ru.landaria.player.adapters.BaseContextAdapter;
import ru.landaria.player.utils.ResourceUtils;

class PresetAdapter extends BaseContextAdapter {
    public final String[] presets;
    private final int selectedBackground;
    private final boolean coloredSelection;
    /**
     * Position of the marked preset; for example, -1 or presets.length leaves every row unmarked.
     */
    private int selectedIndex;

    public PresetAdapter(Context context, int selectedIndex, String[] presets) {
        super(context);
        this.selectedIndex = selectedIndex;
        this.presets = presets;
        selectedBackground = ResourceUtils.resolveAttrResId(R.attr.dialog_list_selected_background, context);
        coloredSelection = ResourceUtils.getBoolean2(R.attr.dialog_list_selected_colored, context);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return presets.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioItemHolder holder;
        if (convertView == null) {
            convertView = inflateView(R.layout.item_preset, parent);
            // Hidden once when the view is inflated, and recycled views keep it hidden.
            convertView.findViewById(R.id.imageClose).setVisibility(View.GONE);
            holder = new RadioItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RadioItemHolder) convertView.getTag();
        }

        holder.titleView.setText(presets[position]);
        if (position == selectedIndex) {
            final Drawable drawable = context.getResources().getDrawable(selectedBackground);
            if (coloredSelection)
                drawable.setColorFilter(AbsMainActivity.currentColorFilter);
            convertView.setBackgroundDrawable(drawable);
            holder.radioButton.setChecked(true);
            convertView.setActivated(true);
        } else {
            // Both branches set the background, the check and the activated state, so a recycled
            // row never keeps the previous mark.
            convertView.setBackgroundDrawable(null);
            holder.radioButton.setChecked(false);
            convertView.setActivated(false);
        }

        return convertView;
    }

}
