/*
 * Shows a list of grouped keys, such as albums or artists, and lets the user open, play or save
 * the tracks behind each one, while subclasses supply the title, hint and the key-to-tracks lookup
 * through getTracksFor. A tap opens ListTracksFragment with those tracks, a long press opens the
 * item menu, and onItemMenuSelected handles play-all and add-to-playlist. Search text runs through
 * onSearchQuery, which filters the adapter and switches the status view between hidden and an
 * empty message. The static getSortOrder turns a stored sort position into an SQL ORDER BY
 * fragment.
 */
package ru.landaria.player.Fragments.local;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Dialogs.ToPlaylistDialog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.Utils.PlaylistUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.Views.StatusView;
import ru.landaria.player.adapters.ActivityListener;
import ru.landaria.player.adapters.TracksAdapter;
import ru.landaria.player.AppConstants;

public abstract class AbstractAlbumArtistFragment extends AbstractLocalFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActivityListener {

	/**
	 * A subclass must assign this before onViewCreated, which dereferences it; its items are
	 * String keys, cast as such in onItemClick and onItemMenuSelected.
	 */
	TracksAdapter adapter;

	@Override
	public void applyColorFilter3(ColorFilter filter) {
		statusView.setColorFilter(filter);
		applyColorFilter(filter);
	}

	@Override
	protected void refreshSearchIcons() {
		adapter.setSelectionMode(false);
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_with_controlls;
	}

	@Override
	public void onUserVisibilityChanged(boolean isVisisble) {
		super.onUserVisibilityChanged(isVisisble);
		if (!isVisisble)
			startListAnimation();
		// The current query is reapplied on every visibility change, so the filtered adapter and
		// the status view match the search text after the user switches screens.
		onSearchQuery(getSearchQuery());
	}

	protected abstract ItemsList buildSearchArguments();

	@Override
	public boolean onItemMenuSelected(MenuItem item, int position) {
		TracksAdapter adapter = this.adapter;
		String id = (String) adapter.getItem(position);
		switch (item.getItemId()) {
			case R.id.itemPlayAll:
				ArrayList<Audio> list = getTracksFor(id);
				if (list.size() > 0) {
					MainActivity mainActivity = getMainActivity();
					// The force-reload flag is raised before the list reaches playList, and the
					// play-all branch only runs when the key has at least one track, so an empty
					// group leaves playback untouched.
					PlayingService.forceReload = true;
					mainActivity.playList(list, 0);
					PlaylistUtils.createPlaylist(id, buildSearchArguments(), mainActivity, "", "");
					mainActivity.player.startPlayback(list, 0, R.menu.action_option, false);
				}
				break;

			case R.id.itemToPlaylist:
				if (TaskFlags.running) {
					ToastUtils.showWaitMessage();
				} else {
					ArrayList<Audio> tracks = getTracksFor(id);
					ToPlaylistDialog dialog = ToPlaylistDialog.newInstance(tracks);
					dialog.show(getFragmentManager(), "ToPlaylistDialog");
				}
				break;
		}
		hideSearchKeyboard();
		return true;
	}

	@Override
	protected void setupSearchActionBar() {
		adapter.setSelectionMode(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupHeader(getTitle(), getHintResId());
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		this.listView = listView;
		applyListAnimation();
		listView.setAdapter(adapter);
		// statusView is created here, after super.onViewCreated, and it must exist before
		// onActivityCreated, where the base class may call startRefresh and this class sets its
		// colour filter.
		statusView = new StatusView(getActivity(), listView);
		statusView.setTitle(getString(R.string.nothing_found));
		statusView.setSubtitle(getString(R.string.pull_for_scanning));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		if (adapter.getItemsCount() == 0)
			showEmptyState();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		statusView.setColorFilter(AppConstants.colorFilter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TracksAdapter adapter = this.adapter;
		String item = (String) adapter.getItem(position);
		ListTracksFragment f = ListTracksFragment.newInstance(getTracksFor(item), item, buildSearchArguments(), null);
		onFragmentVisibilityChanged(f, true);
	}

	protected abstract int getHintResId();

	protected abstract ArrayList<Audio> getTracksFor(String artirst);

	protected abstract String getTitle();

	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v,
								   int pos, long id) {
		adapter.showItemMenu(pos, v.findViewById(R.id.imageDots));
		return true;
	}

	@Override
	public void onFilterReset() {
	}

	@Override
	protected void onSearchQuery(String filter) {
		adapter.filter(filter);
		if (adapter.getItemsCount() > 0)
			statusView.hide();
		else {
			// A blank query with no results means the library itself is empty, so the user is told
			// to pull to scan; for example, "  " trims to length 0 and takes this branch, while
			// "abc" gets the change-your-query hint.
			if (filter.trim().length() == 0) {
				statusView.setTitle(getString(R.string.error));
				statusView.setSubtitle(getString(R.string.pull_for_scanning));
			} else {
				statusView.setTitle(getString(R.string.nothing_found));
				statusView.setSubtitle(getString(R.string.try_to_change_searchq));
			}
			showEmptyState();
		}
	}

	/**
	 * The preference key is built from the list type, so Album reads "sortAlbum_pos" with default
	 * 6 and yields "track", and Genre defaults to 2 and yields "title COLLATE NOCASE". These
	 * defaults and names match those in AbstractLocalListFragment.onOptionsItemSelected.
	 */
	public static String getSortOrder(SharedPreferences prefs, ItemsList listType) {

		String orderBy;
		int defOrder;

		switch (listType) {
			case Album:
				defOrder = 6;
				orderBy = "Album";
				break;
			case Genre:
				defOrder = 2;
				orderBy = "Genre";
				break;
			case Playlist:
			case PlsFile:
				defOrder = 0;
				orderBy = "Playlist";
				break;
			case Artist:
				defOrder = 0;
				orderBy = "Artist";
				break;
			case Folders:
				defOrder = 0;
				orderBy = "Folder";
				break;

			default:
				defOrder = 2;
				orderBy = "";
		}

		int order = prefs.getInt("sort" + orderBy + "_pos", defOrder);

		switch (order) {
			case 1:
				return "artist, album COLLATE NOCASE";
			case 2:
				return "title COLLATE NOCASE";
			case 3:
				return "album COLLATE NOCASE";
			case 4:
				return "composer COLLATE NOCASE";
			case 5:
				return "parent  COLLATE NOCASE";
			case 6:
				return "track";
		}
		// Position 0, or any value outside 1 to 6, gives "date_added", except for Playlist, which
		// gets null; PlsFile shares Playlist's key but still gets "date_added".
		return listType == ItemsList.Playlist ? null : "date_added";
	}
}
