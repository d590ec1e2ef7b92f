/*
 * Base for local-library list fragments: it binds the view's pull-to-refresh layout to the main
 * activity and chooses between the list and a storage error view, based on whether external
 * storage is mounted. A pull starts a media rescan unless a WorkerThread is already running.
 * Subclasses decide how rows are hidden and shown, and the loading and empty states call them.
 */
package ru.landaria.player.Fragments.local;

import android.os.Bundle;
import android.view.View;

import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.TrackFiles;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbsLocalFragment extends AbsListFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A subclass may already have set pullToRefresh, so the field is replaced only when
        // this view has its own layout.
        PullToRefreshLayout viewPullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
        if (viewPullToRefresh != null) {
            pullToRefresh = viewPullToRefresh;
        }

        getMainActivity().attachPullToRefresh(this, pullToRefresh);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When storage is not mounted on creation, the rows are hidden and the USB-extract error
        // shows in their place.
        if (!TrackFiles.isExternalStorageMounted()) {
            this.showLoadingState();
        }
    }

    @Override
    public void setEnabled(boolean state) {
        // The state argument is not read here; only the storage mount state decides whether rows
        // or the error view show.
        if (!TrackFiles.isExternalStorageMounted()) {
            this.showLoadingState();
        } else {
            emptyLayout.hide();
            showListItems();
        }
    }

    @Override
    public void onProgress(int countHash) {

    }

    @Override
    public void onRefresh() {
        // A refresh does not reload the data here; it only hides the rows and shows the storage
        // error view.
        showLoadingState();
    }

    @Override
    public void onRefreshStarted(View view) {
        // A rescan starts only when no worker is running; otherwise the running scan
        // already covers this refresh.
        if (!WorkerThread.running) {
            getMainActivity().rescanMedia();
        }
    }

    protected void showLoadingState() {
        // Hides the rows, shows the USB-extract error and binds the pull-to-refresh layout to the
        // activity again, when one exists.
        hideListItems();
        emptyLayout.showUsbExtractError();
        if (pullToRefresh != null)
            getMainActivity().attachPullToRefresh(this, pullToRefresh);
    }

    protected void showEmptyState() {
        // Same as the loading state, but with the generic error and without hiding the rows.
        emptyLayout.showGenericError();
        if (pullToRefresh != null)
            getMainActivity().attachPullToRefresh(this, pullToRefresh);
    }

    protected abstract void hideListItems();

    protected abstract void showListItems();
}
