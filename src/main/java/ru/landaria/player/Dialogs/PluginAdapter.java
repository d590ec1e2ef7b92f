/*
 * Specializes PackageAdapter for plugin entries by casting each PackageData item to PluginData and
 * forwarding to bindPlugin and styleButton. An installed plugin's button shows the themed checkbox
 * drawable with no text and is checked. Any other plugin shows a free label with a transparent
 * button and is unchecked.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;

import ru.landaria.player.R;
import ru.landaria.player.Datas.PackageData;
import ru.landaria.player.Datas.PluginData;
import ru.landaria.player.utils.ResourceUtils;

class PluginAdapter extends PackageAdapter {

    public PluginAdapter(Context context, ArrayList<PackageData> items) {
        super(context, items);
    }

    @Override
    protected void bindExtra(CompoundButton button, PackageData plugin) {
        styleButton(button, (PluginData) plugin);
    }

    protected void styleButton(CompoundButton button, PluginData plugin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        // Raises the right margin to at least maxMargin but never lowers a larger one.
        if (params.rightMargin < maxMargin)
            params.rightMargin = maxMargin;
        final boolean localUnpurchased = plugin.availability == PackageData.Availability.Installed;
        if (localUnpurchased) {
            // Clearing the text leaves only the checkbox drawable, for which dr_radio_preset is
            // passed as the fallback to the themed attribute.
            button.setText(null);
            Drawable checkbox = ResourceUtils.getDrawableWithFallback(ResourceUtils.resolveAttrResId(R.attr.dialog_checkbox_button,
                    button.getContext()), R.drawable.dr_radio_preset, button.getContext());
            button.setButtonDrawable(checkbox);
        } else {
            button.setText(R.string.free);
            button.setTextColor(button.getResources().getColor(R.color.plugin_free_text));
            button.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void bindItem(int position, PackageHolder holder, PackageData item) {
        bindPlugin(position, holder, (PluginData) item);
    }

    public void bindPlugin(int position, PackageHolder holder, PluginData item) {
        // The base binding runs first, so the checked state set here from availability is the one
        // left on the button.
        super.bindItem(position, holder, item);
        holder.radioButton.setChecked(item.availability == PackageData.Availability.Installed);
    }
}
