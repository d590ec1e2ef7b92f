/*
 * Shows VK's popular categories, loaded in the background by PopularData.loadAll. They can be
 * filtered by title, and a tap opens that category's tracks. Long clicks are consumed, and the
 * list is not saved.
 */
package ru.landaria.player.Fragments.Vk;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Datas.vk.PopularData;
import ru.landaria.player.R;
import ru.landaria.player.adapters.ListDataAdapter;
import ru.landaria.player.utils.BackgroundRunner;

import rx.Observable;

public class PopularsVkFragment extends AbsVkFragment {

	@Override
	protected ListDataAdapter createAdapter(ArrayList items) {
		return createAdapter2(items);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(getString(R.string.popular), R.attr.menu_ic_popular);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long click, so it does nothing here.
		return true;
	}

	@Override
	protected boolean shouldSaveItems() {
		// The list is not saved and is loaded again each time.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PopularData item = (PopularData) ((PopularAdapter) listSource).getItemAt(position);
		// The tracks screen gets the PopularVk type with the category's id in the id slot and no
		// album.
		VkStateData state = new VkStateData(ItemList.PopularVk, item.getTitle(), null, item.getId(), null);
		replaceFragment(TracksVkFragment.newInstance(state), false);
	}

	@Override
	protected Observable updateSearchIcons(boolean fromCache) {
		return BackgroundRunner.runInBackground(new Callable() {
			@Override
			public Object call() {
				return loadPopulars();
			}

			public ArrayList loadPopulars() {
				return PopularData.loadAll();
			}
		});
	}

	protected PopularAdapter createAdapter2(ArrayList items) {
		// The adapter is built from the fragment's items field, not from the argument.
		return new PopularAdapter(getActivity(), this.items, listView);
	}

	@Override
	protected ArrayList filter(String text) {
		ArrayList result = new ArrayList();
		for (PopularData popularData : (ArrayList<PopularData>) items) {
			// Only the title is lowercased, so the search text must be lowercase to match.
			if (popularData.getTitle().toLowerCase().contains(text)) {
				result.add(popularData);
			}
		}
		return result;
	}
}
