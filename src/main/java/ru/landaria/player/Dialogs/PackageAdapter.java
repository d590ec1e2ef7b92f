/*
 * Base adapter for lists of PackageData rows drawn from the item_theme layout; subclasses
 * implement bindExtra() to set up each row's radio button. getView() inflates or reuses a row
 * whose PackageHolder lives in the view tag. bindItem() fills in the title and icon and dims
 * entries that are not installed. applyMargin() lets subclasses switch the radio button between
 * its layout margin and maxMargin.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;

import ru.landaria.player.Activities.ThemedActivity;
import ru.landaria.player.Datas.PackageData;
import ru.landaria.player.R;
import ru.landaria.player.adapters.ArrayListAdapter;
import ru.landaria.player.utils.ResourceUtils;

public abstract class PackageAdapter extends ArrayListAdapter {

    /**
     * Starts at 10dp but is raised in getView() to at least the layout's own right margin.
     */
    protected int maxMargin = ResourceUtils.dpToPx(10);
    private int baseMargin;

    public PackageAdapter(Context context, ArrayList<PackageData> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageHolder holder = null;

        if (convertView == null) {
            convertView = ThemedActivity.inflateWithContext(R.layout.item_theme, parent, false, context);
            holder = new PackageHolder(convertView);
            convertView.setTag(holder);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.radioButton.getLayoutParams();
            // baseMargin is read from the radio button's layout params on each fresh inflation and
            // stays 0 until the first row is inflated.
            baseMargin = params.rightMargin;

            // Keeps the active margin from being smaller than the base one; e.g. with a 16dp
            // layout margin, maxMargin becomes 16dp and both states look the same.
            if (maxMargin < baseMargin)
                maxMargin = baseMargin;
        } else
            holder = (PackageHolder) convertView.getTag();

        bindItem(position, holder, (PackageData) items.get(position));

        return convertView;
    }

    public void bindItem(int position, PackageHolder holder, PackageData data) {
        holder.titleView.setText(data.displayName);
        holder.iconView.setImageDrawable(data.icon);

        if (data.availability == PackageData.Availability.Installed) {
            holder.titleView.setAlpha(1.0f);
            holder.subtitleView.setAlpha(1.0f);
            holder.iconView.setAlpha(1.0f);
            holder.subtitleView.setVisibility(View.GONE);

        } else {
            // Any availability other than Installed is drawn at 60% opacity.
            holder.titleView.setAlpha(0.6f);
            holder.subtitleView.setAlpha(0.6f);
            holder.iconView.setAlpha(0.6f);

            // Only ShouldUpdate shows the update subtitle; other non-installed states hide it.
            if (data.availability == PackageData.Availability.ShouldUpdate) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(R.string.update_the_theme);

            } else
                holder.subtitleView.setVisibility(View.GONE);
        }

        bindExtra(holder.radioButton, data);
    }

    protected abstract void bindExtra(CompoundButton radioButton, PackageData data);

    protected void applyMargin(boolean isActive, CompoundButton button) {
        // true picks maxMargin, false the margin read from the layout; rightMargin is changed on
        // the button's existing params object.
        int margin = isActive ? maxMargin : baseMargin;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        params.rightMargin = margin;
    }
}
