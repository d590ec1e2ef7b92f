/*
 * Adapter for the preset list in PresetsDialog. It highlights the row at selectedPosition with a
 * themed background, a checked radio and activated views. Non-standard presets show a close image;
 * tapping it removes the preset from the shared list, adjusts the selection and reports the change
 * through the dialog's listener.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.PresetData;
import ru.landaria.player.R;
import ru.landaria.player.adapters.BaseContextAdapter;
import ru.landaria.player.utils.ResourceUtils;

class PresetsAdapter extends BaseContextAdapter implements View.OnClickListener {

    /**
     * Resource id resolved from the theme's dialog_list_selected_background attribute.
     */
    private final int selectedBackgroundRes;
    private final boolean useColorFilter;
    /**
     * The same list the caller passed in; onClick removes items from it directly.
     */
    ArrayList presets;
    final PresetsDialog presetsDialog;
    /**
     * Index of the highlighted row; -1 after the selected preset is removed, so no row matches.
     */
    private int selectedPosition;

    public PresetsAdapter(PresetsDialog dialog, Context context, ArrayList presets, int pos) {
        super(context);
        presetsDialog = dialog;
        selectedPosition = pos;
        this.presets = presets;
        selectedBackgroundRes = ResourceUtils.resolveAttrResId(R.attr.dialog_list_selected_background, context);
        useColorFilter = ResourceUtils.getBoolean2(R.attr.dialog_list_selected_colored, this.context);

    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return presets.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PresetData presetData = (PresetData) presets.get(i);

        PresetViewHolder holder;
        if (view == null) {
            view = inflateView(R.layout.item_preset, viewGroup);
            holder = new PresetViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (PresetViewHolder) view.getTag();
        }


        holder.titleView.setText(presetData.name);
        if (i == selectedPosition) {
            // The drawable is loaded again on every bind. The accent colour filter is applied only
            // when the theme's dialog_list_selected_colored attribute is set.
            Drawable drawable = context.getResources().getDrawable(selectedBackgroundRes);
            if (useColorFilter)
                drawable.setColorFilter(AbsMainActivity.currentColorFilter);
            view.setBackgroundDrawable(drawable);
            holder.radioPreset.setChecked(true);
            view.setActivated(true);
            holder.closeImage.setActivated(true);

        } else {
            // Recycled rows must be reset explicitly, or a highlight from an earlier binding would
            // remain.
            view.setBackgroundDrawable(null);
            holder.radioPreset.setChecked(false);
            view.setActivated(false);
            holder.closeImage.setActivated(false);
        }

        if (presetData.isStandart) {
            holder.closeImage.setVisibility(View.GONE);

        } else {
            holder.closeImage.setVisibility(View.VISIBLE);
            holder.closeImage.setAlpha(0.5F);
            // The row position is stored as the tag so onClick knows which preset to remove.
            holder.closeImage.setTag(i);
            holder.closeImage.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Example: with selection 3, removing row 1 makes the selection 2 and reports
        // onPresetSelected(2), because later rows shift up. Removing row 3 sets -1 and reports
        // onPresetsChanged. Removing row 5 leaves the selection at 3.
        int pos = (int) view.getTag();
        if (pos < selectedPosition) {
            --selectedPosition;
            if (presetsDialog.listener != null)
                presetsDialog.listener.onPresetSelected(selectedPosition);
        } else if (pos == selectedPosition) {
            selectedPosition = -1;
            if (presetsDialog.listener != null)
                presetsDialog.listener.onPresetsChanged();
        }

        if (presetsDialog.listener != null)
            presetsDialog.listener.onPresetRenamed(((PresetData) presets.get(pos)).name);
        presets.remove(pos);
        // Rebinding refreshes the position tags of the shifted rows.
        notifyDataSetChanged();

    }

}
