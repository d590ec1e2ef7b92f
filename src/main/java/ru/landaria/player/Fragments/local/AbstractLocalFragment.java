/*
 * Base for local-library screens, wiring the layout's pull-to-refresh view into MainActivity and
 * switching the status view between loading, empty and hidden. When DownloadPathUtils reports
 * storage unavailable, startRefresh shows loading and calls the subclass's setupSearchActionBar;
 * otherwise onUserVisibilityChanged hides the status and calls refreshSearchIcons. Subclasses must
 * create statusView before onActivityCreated runs.
 */
package ru.landaria.player.Fragments.local;

import android.os.Bundle;
import android.view.View;

import ru.landaria.player.Fragments.AbstractSearchFragment;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.Views.StatusView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractLocalFragment extends AbstractSearchFragment {

	protected StatusView statusView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
		getMainActivity().setPullToRefresh(this, pullToRefreshLayout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!DownloadPathUtils.isStorageAvailable())
			startRefresh();
	}

	@Override
	public void onPositionChanged(int position) {
	}

	protected abstract void setupSearchActionBar();

	/**
	 * Runs from onActivityCreated, from onReload and on each visibility change while storage is
	 * unavailable, so statusView must already be set.
	 */
	protected void startRefresh() {
		setupSearchActionBar();
		statusView.showLoading();
		if (null != pullToRefreshLayout)
			getMainActivity().setPullToRefresh(this, pullToRefreshLayout);
	}

	protected abstract void refreshSearchIcons();

	protected void showEmptyState() {
		statusView.showEmpty();
		if (null != pullToRefreshLayout)
			getMainActivity().setPullToRefresh(this, pullToRefreshLayout);
	}

	@Override
	public void onUserVisibilityChanged(boolean isVisisble) {
		if (!DownloadPathUtils.isStorageAvailable())
			startRefresh();
		else {
			statusView.hide();
			refreshSearchIcons();
		}
	}

	@Override
	public void onReload() {
		startRefresh();
	}

	@Override
	public void onRefreshStarted(View view) {
		// A pull that starts while a background task is flagged as running is ignored rather than
		// starting a second library refresh.
		if (!TaskFlags.running) {
			MainActivity mainActivity = getMainActivity();
			mainActivity.refreshLibrary();
		}
	}
}
