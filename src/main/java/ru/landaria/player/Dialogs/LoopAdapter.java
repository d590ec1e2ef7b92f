/*
 * Shows the loop modes in LoopDialog.loopModes as rows with an icon, a title and an optional
 * subtitle, and highlights the mode equal to PlayingService.currentLoop. When allItemsEnabled is
 * false, only positions below Loop.getModeCount() are clickable, and modes flagged isNextMode are
 * drawn at 60% opacity unless selected. The selected row gets the themed selected background,
 * tinted with the current color filter when the theme asks for colored selection.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.Datas.items.LoopItem;
import ru.landaria.player.Fragments.Vk.VkItemHolder;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.adapters.ArrayListAdapter;
import ru.landaria.player.utils.ResourceUtils;

class LoopAdapter extends ArrayListAdapter {
    private final boolean allItemsEnabled, coloredSelection;
    private final int selectedBackground;

    public LoopAdapter(Context context, boolean allItemsEnabled) {
        super(context, LoopDialog.loopModes);
        this.allItemsEnabled = allItemsEnabled;

        selectedBackground = ResourceUtils.resolveAttrResId(R.attr.dialog_list_selected_background, context);
        coloredSelection = ResourceUtils.getBoolean2(R.attr.dialog_list_selected_colored, context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return allItemsEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        // For example, with a mode count of 3 and items not all enabled, positions 0 to 2 are
        // enabled and position 3 is not.
        return allItemsEnabled || position < Loop.getModeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VkItemHolder holder;
        if (convertView == null) {
            convertView = inflateView(R.layout.item_loop, parent);
            holder = new VkItemHolder(convertView);
        } else {
            holder = (VkItemHolder) convertView.getTag();
        }

        final LoopItem item = (LoopItem) getItemAt(position);
        boolean dimmed = item.loop.isNextMode() && !allItemsEnabled;
        boolean selected = item.loop == PlayingService.currentLoop;
        float alpha;
        if (selected) {
            alpha = 1F;
            final Drawable drawable = context.getResources().getDrawable(selectedBackground);
            if (coloredSelection)
                drawable.setColorFilter(AbsMainActivity.currentColorFilter);
            convertView.setBackgroundDrawable(drawable);
            convertView.setActivated(true);
        } else {
            // A selected row is always fully opaque, even when its mode would otherwise be dimmed.
            alpha = dimmed ? 0.6F : 1F;
            convertView.setBackgroundDrawable(null);
            convertView.setActivated(false);
        }
        convertView.setAlpha(alpha);
        holder.image.setImageResource(ResourceUtils.resolveAttrResId(item.iconRes, context));
        holder.title.setText(item.title);
        // A zero subtitleRes means no subtitle, and the text is also cleared so a recycled row
        // keeps no old subtitle.
        if (item.subtitleRes == 0) {
            holder.subtitle.setVisibility(View.GONE);
            holder.subtitle.setText(null);
        } else {
            holder.subtitle.setText(item.subtitleRes);
            holder.subtitle.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
