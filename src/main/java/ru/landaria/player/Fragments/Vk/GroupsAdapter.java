/*
 * Shows groups with their name, status and big photo, with the group placeholder icon.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Datas.vk.Group;
import ru.landaria.player.R;

public class GroupsAdapter extends BaseVkAdapter {
    public GroupsAdapter(Context context, ArrayList<Group> data,
                          ListView lv){
        super(context, data, lv);
    }

    @Override
    protected int getEmptyIconRes() {
        return R.attr.list_icon_group_empty;
    }

    @Override
    protected void bindHolder(int position, VkItemHolder holder) {
        super.bindHolder(position, holder);
        // super.bindHolder runs first and starts the row animation. The texts and the image
        // request follow, and the request uses the disk-only options built in BaseVkAdapter.
        Group item = (Group) getItemAt(position);
        holder.title.setText(item.name);
        holder.subtitle.setText(item.status);
        imageLoader.displayImage(item.photo_big, holder.image, displayOptions);
    }
}
