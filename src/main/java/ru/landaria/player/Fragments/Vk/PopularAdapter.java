/*
 * Lists popular-music entries as plain titled rows with the popular icon. The rows have no count,
 * no menu button and no context menu helper. Binding sets only the title and starts the row
 * animation.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Datas.vk.PopularData;
import ru.landaria.player.Fragments.local.ItemViewHolder;
import ru.landaria.player.R;
import ru.landaria.player.adapters.ListDataAdapter;
import ru.landaria.player.adapters.ViewHolder;
import ru.landaria.player.utils.ResourceUtils;

public class PopularAdapter extends ListDataAdapter {
    @Override
    protected ViewHolder createViewHolder(int position, ViewGroup parent) {
        return createHolder(position, parent);
    }

    @Override
    protected void bindViewHolder(int position, ViewHolder holder) {
        // The cast holds because createViewHolder always returns the ItemViewHolder built by
        // createHolder.
        bindHolder(position, (ItemViewHolder)holder);
    }

    public PopularAdapter(Context context, ArrayList<PopularData> content, ListView lv){
        super(context, content, null, lv);
    }

    protected ItemViewHolder createHolder(int position, ViewGroup parent) {
        ItemViewHolder holder = new ItemViewHolder(inflateView(R.layout.item_artist, parent),
                ResourceUtils.resolveAttrResId(R.attr.list_icon_popular, context));
        // Count and menu are hidden once, when the holder is created. bindHolder never shows them
        // again, so recycled rows look the same.
        holder.countView.setVisibility(View.GONE);
        holder.menuButton.setVisibility(View.GONE);
        return holder;
    }

    protected void bindHolder(int position, ItemViewHolder holder) {
        PopularData item = (PopularData)getItemAt(position);
        holder.titleView.setText(item.getTitle());
        animateView(holder.itemView, position);
    }


}
