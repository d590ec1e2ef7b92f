/*
 * Shows friends with their full name, status and medium-size photo, with the friend placeholder
 * icon.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Datas.vk.User;
import ru.landaria.player.R;

public class FriendsAdapter extends BaseVkAdapter {
    public FriendsAdapter(Context context, ArrayList<User> data,
                          ListView lv){
        super(context, data, lv);
    }

    @Override
    protected int getEmptyIconRes() {
        return R.attr.list_icon_friend_empty;
    }

    @Override
    protected void bindHolder(int position, VkItemHolder holder) {
        super.bindHolder(position, holder);
        User item = (User) getItemAt(position);
        // The name is first and last name joined by a space. Through string concatenation, a null
        // part appears as the text "null".
        holder.title.setText(item.first_name + " " + item.last_name);
        holder.subtitle.setText(item.status);
        imageLoader.displayImage(item.photo_medium, holder.image, displayOptions);
    }
}
