/*
 * Lists the user's VK groups. VkGroupsLoader, run in the background, is the data source for the
 * base class's reload(), and rows are matched by group name. Tapping a group replaces this screen
 * with a MyMusicHostFragment showing that group's music, keyed by its gid.
 */
package ru.landaria.player.Fragments.Vk;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Datas.vk.Group;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.VkGroupsLoader;
import ru.landaria.player.adapters.ListDataAdapter;
import ru.landaria.player.utils.BackgroundRunner;

import rx.Observable;

public class GroupsVkFragment extends AbsVkFragment {
    @Override
    protected ListDataAdapter createAdapter(ArrayList items) {
        return createGroupsAdapter(items);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is released only when one was created.
        if (listSource != null)
            ((GroupsAdapter) listSource).release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.Groups), R.attr.menu_ic_group);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, so after a search it picks from the filtered rows, not
        // from items.
        Group group = (Group) ((GroupsAdapter) listSource).getItemAt(position);
        replaceFragment(MyMusicHostFragment.newInstance(new VkStateData(ItemList.GroupsMusicVk,
                group.name, null, Long.valueOf(group.gid), null)), false);
    }

    @Override
    protected Observable updateSearchIcons(boolean needReauth) {
        return BackgroundRunner.runInBackground(new VkGroupsLoader(needReauth));
    }

    protected GroupsAdapter createGroupsAdapter(ArrayList items) {
        return new GroupsAdapter(getActivity(), items, listView);
    }

    @Override
    protected ArrayList filter(String filter) {
        ArrayList newItems = new ArrayList();
        if (items != null) {
            for (Group group : (ArrayList<Group>) items) {
                if (group.name.toLowerCase().contains(filter)) {
                    newItems.add(group);
                }
            }
        }
        return newItems;
    }
}
