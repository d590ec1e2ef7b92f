/*
 * Shows a list of groups loaded in the background, filters it by name, and opens a music screen
 * for the group the user taps. updateSearchIcons starts a GroupsLoadTask with this fragment as its
 * listener, so the results arrive through the inherited listener callbacks. createAdapter wraps a
 * list in a GroupsAdapter that has an empty row menu. searchItems filters the inherited items
 * field, and a tap reads from the adapter's own, possibly filtered, list.
 */
package ru.landaria.player.Fragments.Vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.Datas.Group;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.GroupsLoadTask;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.adapters.ItemAdapter;

public class GroupVkFragment extends AbstractVkFragment {

    @Override
    protected ItemAdapter createAdapter(ArrayList list) {
        return buildAdapter(list);
    }

    @Override
    protected void updateSearchIcons(boolean force_load) {
        GroupsLoadTask task = new GroupsLoadTask(getActivity());
        task.setListener(this);

        // force_load goes to the task as its only parameter. The thread pool executor lets this
        // load run alongside other AsyncTasks instead of queuing behind them on the serial
        // default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, force_load);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so groups get no further long-click handling.
        return true;
    }

    protected GroupsAdapter buildAdapter(ArrayList list) {
        return new GroupsAdapter(getActivity(), list, this, R.menu.bar_empty);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // The check skips release when no adapter was ever set.
            adapter.release();
        }
    }

    @Override
    protected ArrayList searchItems(String query) {
        ArrayList list = new ArrayList();
        if (items != null) {
            for (Group group : (ArrayList<Group>) items) {
                // Only the group name is lowercased, and the query is used as passed, so a name
                // "Jazz Club" matches the query "jazz".
                if (group.name.toLowerCase().contains(query)) {
                    list.add(group);
                }
            }
        }
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleAndIcon(getString(R.string.Groups), R.attr.menu_ic_group);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Group group = (Group) adapter.getItemAt(position);
        // position indexes the adapter's list, which may be the filtered search result rather than
        // items. The group's gid is the id handed to the host fragment.
        openFragment(MyMusicHostFragment.newInstance(group.name, ItemsList.GroupsMusicVk, group.gid), true);
    }
}
