/*
 * Shows a fixed set of popular categories taken from PopularData.getAll, with no background load.
 * Search filters that set by title. A tap opens a ListVkTracksFragment of the PopularVk type for
 * the chosen category's id. Long presses are consumed with no action.
 */
package ru.landaria.player.Fragments.Vk;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.Datas.PopularData;
import ru.landaria.player.R;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.adapters.ItemAdapter;

public class PopularVkFragment extends AbstractVkFragment {

    @Override
    protected ItemAdapter createAdapter(ArrayList list) {
        return createPopularAdapter(list);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleAndIcon(getString(R.string.popular), R.attr.menu_ic_popular);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so categories have no long-click handling.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PopularData data = (PopularData) adapter.getItemAt(position);
        openFragment(ListVkTracksFragment.newInstance(data.getTitle(), ItemsList.PopularVk, null, data.getId()), true);
    }

    @Override
    protected void updateSearchIcons(boolean force_load) {
        // The full set is loaded synchronously into items and shown at once. force_load has no
        // effect here.
        items = PopularData.getAll();
        showResults(items);
    }

    protected PopularAdapter createPopularAdapter(ArrayList list) {
        return new PopularAdapter(getActivity(), items, listView);
    }

    @Override
    protected ArrayList searchItems(String query) {
        ArrayList list = new ArrayList();
        // Filters the set loaded by updateSearchIcons, matching the lowercased title against the
        // query as passed.
        for (PopularData data : (ArrayList<PopularData>) items) {
            if (data.getTitle().toLowerCase().contains(query)) {
                list.add(data);
            }
        }
        return list;
    }
}
