/*
 * Shows a list loaded by a BackgroundTask, filters it through the search box, and reports empty or
 * failed loads in a StatusView. Task results arrive through onTaskResult or showLoadError, which
 * also stop the activity's refresh indicator. That indicator is only touched while no scan is
 * running and, inside a MyMusicHostFragment, only for the current page. onActivityCreated picks
 * its data from an existing adapter, a "playlists" argument, saved state, or a new load. The items
 * and status text are saved in onSaveInstanceState, and onDestroyView uses the stateSaved flag to
 * decide whether the shared task is cancelled.
 */
package ru.landaria.player.Fragments.Vk;

import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Fragments.AbstractSearchFragment;
import ru.landaria.player.MainActivity;
import ru.landaria.player.PlaylistAdapter.ActivityListener;
import ru.landaria.player.PlaylistAdapter.ItemAdapter;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.BackgroundTask;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.Views.StatusView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractVkFragment extends AbstractSearchFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TaskListener, ActivityListener {

	protected ItemAdapter itemAdapter;
	protected StatusView statusView;

	protected ArrayList items;

	/**
	 * Set by onSaveInstanceState and cleared in onStart, initViews and at the end of
	 * onDestroyView; while it is set, destroying the view keeps the background task alive.
	 */
	private boolean stateSaved;

	/**
	 * True from the start of a load or pull-to-refresh until results or an error arrive; the
	 * delayed indicator check and setupSearchListeners read it.
	 */
	boolean refreshing;

	@Override
	public void onTaskResult(Object result) {
		showResults((ArrayList)result);
	}

	/**
	 * The first call creates and attaches the adapter; later calls reuse it, clear its empty flag
	 * and animate the new contents.
	 */
	protected void showItems(boolean refresh, ArrayList items) {
		if (itemAdapter == null) {
			itemAdapter = createAdapter(items);
			listView.setAdapter(itemAdapter);
		} else {
			itemAdapter.empty = false;
			itemAdapter.setItems(items);
			startListAnimation();
		}
	}

	@Override
	public void onListShown() {

	}

	@Override
	public void setupSearchListeners() {
		super.setupSearchListeners();
		if (!isDestroyed()) {
			MainActivity act = getMainActivity();
			act.setupPullToRefresh(this, pullToRefreshLayout);
			if (refreshing) {
				act.refreshIndicator.setRefreshing(true);
			} else if (!TaskFlags.isScanning) {
				act.refreshIndicator.setRefreshing(false);
			}
		}
	}

	protected abstract ItemAdapter createAdapter(ArrayList items);

	protected abstract void updateSearchIcons(boolean finished);

	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		itemAdapter.showItemMenu(position, v.findViewById(R.id.imageDots));
		return true;
	}

	@Override
	public boolean onItemMenuClick(MenuItem item, int idx) {
		return false;
	}

	@Override
	public void onCountChanged(int count) {}
	@Override
	public void onDataChanged() {}
	@Override
	public void onClear(boolean clear) {}

	protected abstract ArrayList searchItems(String query);

	/**
	 * A null list means an unknown error and an empty list means nothing found; otherwise the
	 * items are shown and the current search query is applied to them again.
	 */
	public void showResults(ArrayList items) {
		if (!isDestroyed()) {
			if (!TaskFlags.isScanning) {
				Fragment f = getParentFragment();
				MainActivity act = getMainActivity();
				if (f != null && f instanceof MyMusicHostFragment) {
					if (((MyMusicHostFragment)f).isCurrentPage(this))
						act.refreshIndicator.setRefreshing(false);
				} else {
					act.refreshIndicator.setRefreshing(false);
				}
			}

			refreshing = false;
			this.items = items;
			if (items == null) {
				statusView.setTitle(getString(R.string.error));
				statusView.setSubtitle("Unknown error");
				showEmptyView();
			} else if (items.size() == 0) {
				showEmptyView();
				statusView.setTitle(getString(R.string.nothing_found));
				statusView.setSubtitle(getString(R.string.pull_nothing_found));

			} else {
				showItems(true, this.items);
				onSearchQuery(getSearchQuery());
			}
		}
	}

	@Override
	public void showLoadError(String error) {
		if (!isDestroyed()) {
			// Clearing items means the next saved state holds no list.
			items = null;
			if (!TaskFlags.isScanning) {
				Fragment f = getParentFragment();
				MainActivity act = getMainActivity();
				if (f != null && f instanceof MyMusicHostFragment) {
					if (((MyMusicHostFragment)f).isCurrentPage(this))
						act.refreshIndicator.setRefreshing(false);
				} else {
					act.refreshIndicator.setRefreshing(false);
				}
			}

			refreshing = false;
			statusView.setTitle(getString(R.string.error));
			statusView.setSubtitle(error);
			showEmptyView();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The items and status text saved here are read back in the saved-state branch of
		// onActivityCreated.
		outState.putParcelableArrayList("data", items);
		if (statusView != null) {
			outState.putString("error_title", statusView.getTitle());
			outState.putString("error_subtitle", statusView.getSubtitle());
		} else {
			outState.remove("error_title");
			outState.remove("error_subtitle");
		}
		stateSaved = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		stateSaved = false;
	}

	/**
	 * The query is lowercased before it reaches searchItems, so subclasses match against lowercase
	 * text; before an adapter exists this does nothing.
	 */
	@Override
	protected void onSearchQuery(String query) {
		if (itemAdapter == null) {
			return;
		}
		ArrayList matched = searchItems(query.toLowerCase());
		itemAdapter.setItems(matched);
		if (matched.size() > 0) {
            statusView.hide();
        } else {
            statusView.setTitle(getString(R.string.nothing_found));
            statusView.setSubtitle(getString(R.string.try_to_change_searchq));
            statusView.show();
        }

	}

    @Override
    public void onRefreshStarted(View view) {
        refreshing = true;
        updateSearchIcons(false);
    }

    @Override
    public void onColorFilterChanged(ColorFilter filter) {
        statusView.setColorFilter(filter);
        applyColorFilter(filter);
    }

	/**
	 * Used when a fresh load starts. The delayed runnable checks again that the fragment is alive
	 * and is the current page before it shows the indicator.
	 */
	private void setupSearchActionBar() {
		refreshing = true;
		updateSearchIcons(true);
		// the refresh indicator appears only if loading is still running after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (refreshing && !isDestroyed()) {
					Fragment f = getParentFragment();
					if (f == null || !(f instanceof MyMusicHostFragment) || ((MyMusicHostFragment)f).isCurrentPage(AbstractVkFragment.this))
						getMainActivity().refreshIndicator.setRefreshing(true);
				}
			}
		}, 150);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Checked in order: a kept adapter, a "playlists" argument, no saved state (start a load),
		// then restoring from saved state.
		if (itemAdapter != null) {
			listView.setAdapter(itemAdapter);
			if (!DownloadPathUtils.isEmpty(getSearchQuery()))
				openSearch();
		} else if (getArguments() != null && getArguments().containsKey("playlists")) {
			showResults(getArguments().getParcelableArrayList("playlists"));
			if (!DownloadPathUtils.isEmpty(getSearchQuery()))
				openSearch();
		} else if (savedInstanceState == null) {
			setupSearchActionBar();
		} else {
			items = savedInstanceState.getParcelableArrayList("data");
			showResults(items);
			// The saved title and subtitle are applied after showResults, so they replace the text
			// showResults has just set.
			if (savedInstanceState.containsKey("error_title")) {
				statusView.setSubtitle(savedInstanceState.getString("error_subtitle"));
				statusView.setTitle(savedInstanceState.getString("error_title"));
			}

			BackgroundTask task = App.getInstance().getTask();

			// A top-level fragment takes over the still-running task as its listener; a nested one
			// cancels it and starts a new load.
			if (task != null) {
				if (getParentFragment() == null) {
					task.setListener(this);
					if (BackgroundTask.isLoading) {
						getMainActivity().refreshIndicator.setRefreshing(true);
					}
				} else {
					task.cancelTask();
					setupSearchActionBar();
				}
			}
		}
	}

	@Override
	protected void initViews(View root, Bundle savedInstanceState) {
		super.initViews(root, savedInstanceState);
		listView = (ListView)root.findViewById(android.R.id.list);
		setupListView();
		statusView = new StatusView(getActivity(), listView);
		statusView.setTitle(getString(R.string.nothing_found));
		statusView.setSubtitle(getString(R.string.pull_to_r_check_internet));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		stateSaved = false;
        pullToRefreshLayout = (PullToRefreshLayout) root.findViewById(R.id.pullToRefresh);
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_with_controlls;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Nested fragments do not register pull-to-refresh here; showEmptyView does it later when
		// they are the current page.
		if (getParentFragment() == null) {
			getMainActivity().setupPullToRefresh(this, pullToRefreshLayout);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// A view destroyed without a saved state cancels the app-wide task and drops it, and stops
		// the indicator unless a scan is running.
		if (!stateSaved) {
			App app = App.getInstance();
			BackgroundTask task = app.getTask();
			if (task != null) {
				task.cancelTask();
				app.setTask(null);
			}
			if (!TaskFlags.isScanning){
				getMainActivity().refreshIndicator.setRefreshing(false);
			}
		}

		stateSaved = false;
	}

	/**
	 * Marks the adapter empty, shows the status view, and registers pull-to-refresh again for a
	 * top-level fragment or the current host page.
	 */
	protected void showEmptyView() {
		if (itemAdapter != null)
			itemAdapter.setEmpty(true);
		statusView.show();
		if (pullToRefreshLayout != null) {
			Fragment f = getParentFragment();
			if (f == null || !(f instanceof MyMusicHostFragment) || ((MyMusicHostFragment)f).isCurrentPage(this))
				getMainActivity().setupPullToRefresh(this, pullToRefreshLayout);
		}
	}

}
