/*
 * Lists the user's friends. VkUsersLoader, run through BackgroundRunner, is the data source for
 * the base class's reload(), and rows are matched by first or last name. Tapping a friend replaces
 * this screen with a MyMusicHostFragment for that friend's music, keyed by the friend's uid.
 */
package ru.landaria.player.Fragments.Vk;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Datas.vk.User;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.VkUsersLoader;
import ru.landaria.player.adapters.ListDataAdapter;
import ru.landaria.player.utils.BackgroundRunner;

import rx.Observable;

public class FriendsVkFragment extends AbsVkFragment {

    @Override
    protected ListDataAdapter createAdapter(ArrayList items) {
        return createFriendsAdapter(items);
    }

    /**
     * Consumes the long press without opening the dots menu the base class would show.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.Friends), R.attr.menu_ic_friend);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, so after a search it picks from the filtered rows, not
        // from items.
        User user = (User) ((FriendsAdapter) listSource).getItemAt(position);
        replaceFragment(MyMusicHostFragment.newInstance(new VkStateData(ItemList.FriendsMusicVk,
                user.getName(), null, Long.valueOf(user.uid), null)), false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is released only when one was created.
        if (listSource != null)
            ((FriendsAdapter) listSource).release();
    }

    @Override
    protected Observable updateSearchIcons(boolean needReauth) {
        return BackgroundRunner.runInBackground(new VkUsersLoader(needReauth));
    }


    protected FriendsAdapter createFriendsAdapter(ArrayList items) {
        return new FriendsAdapter(getActivity(), items, listView);
    }

    @Override
    protected ArrayList filter(String filter) {
        ArrayList newItems = new ArrayList();
        if (items != null) {
            for (User group : (ArrayList<User>) items) {
                if (group.first_name.toLowerCase().contains(filter) || group.last_name.toLowerCase().contains(filter)) {
                    newItems.add(group);
                }
            }
        }
        return newItems;
    }
}
