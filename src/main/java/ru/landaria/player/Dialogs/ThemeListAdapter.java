/*
 * List adapter for theme packages that marks the selected row and shows each theme's availability.
 * The PackageAdapter binding hooks route here: bindItem goes to bindView for the selection state,
 * and bindExtra goes to bindAvailability for the trailing radio button or price label.
 * setSelectedIndex moves the selection and redraws the list.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

import java.util.ArrayList;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.PackageData;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class ThemeListAdapter extends PackageAdapter {
    int selectedIndex;
    /**
     * Resource id resolved once from the theme attribute, then loaded as a drawable each time a
     * selected row is bound.
     */
    private final int selectedBackground;
    private final boolean useColorFilter;

    public ThemeListAdapter(Context context, ArrayList items, int selectedIndex) {
        super(context, items);
        this.selectedIndex = selectedIndex;
        selectedBackground = ResourceUtils.resolveAttrResId(R.attr.dialog_list_selected_background, context);
        useColorFilter = ResourceUtils.getBoolean2(R.attr.dialog_list_selected_colored, context);
    }

    /**
     * Forwards to bindView, which calls the superclass bindItem directly, so there is no recursion
     * back into this override. Every item must be a ThemeData.
     */
    @Override
    public void bindItem(int position, PackageHolder holder, PackageData item) {
        bindView(position, holder, (ThemeData) item);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public void bindView(int index, PackageHolder holder, ThemeData themeData) {
        super.bindItem(index, holder, themeData);
        // Both branches set the background and the activated and checked states, because rows are
        // recycled and would otherwise keep the old selection look.
        if (index == selectedIndex) {
            try {
                // If the themed drawable is missing, the exception is ignored. The row keeps its
                // previous background but is still marked as selected.
                Drawable background = context.getResources().getDrawable(selectedBackground);
                if (useColorFilter)
                    background.setColorFilter(AbsMainActivity.currentColorFilter);
                holder.itemLayout.setBackgroundDrawable(background);
            } catch (Resources.NotFoundException ignored) {
            }
            holder.itemLayout.setActivated(true);
            holder.radioButton.setChecked(true);
            holder.radioButton.setActivated(true);
        } else {
            holder.itemLayout.setBackgroundDrawable(null);
            holder.itemLayout.setActivated(false);
            holder.radioButton.setChecked(false);
            holder.radioButton.setActivated(false);
        }
    }

    @Override
    protected void bindExtra(CompoundButton compoundButton, PackageData item) {
        bindAvailability(compoundButton, (ThemeData) item);
    }

    protected void bindAvailability(CompoundButton textEndView, ThemeData themeData) {
        // Only the Installed state counts as installed. Every other availability shows a price
        // label.
        final boolean isInstalled = themeData.availability == PackageData.Availability.Installed;
        applyMargin(!isInstalled, textEndView);
        if (isInstalled) {
            textEndView.setText(null);
            int id = ResourceUtils.resolveAttrResId(R.attr.dialog_theme_checkbox, textEndView.getContext());
            // Falls back to dr_radio_preset when the theme attribute gives no drawable.
            Drawable themedBackground = ResourceUtils.getDrawableWithFallback(id, R.drawable.dr_radio_preset, context);
            textEndView.setButtonDrawable(themedBackground);
        } else {
            int price;
            // Paid themes use the error color, themes for the paid player use blue, and every
            // other price type is labelled free.
            switch (themeData.getPriceType()) {
                case paid:
                    price = R.string.paid;
                    textEndView.setTextColor(textEndView.getResources().getColor(R.color.download_error));
                    break;
                case forPaidPlayer:
                    price = R.string.premium;
                    textEndView.setTextColor(textEndView.getResources().getColor(R.color.blue_text));
                    break;
                default:
                    price = R.string.free;
                    textEndView.setTextColor(textEndView.getResources().getColor(R.color.plugin_free_text));
                    break;
            }
            textEndView.setText(price);
            // A transparent ColorDrawable hides the radio button so only the price text shows.
            textEndView.setButtonDrawable(new ColorDrawable(0));
        }
    }
}
