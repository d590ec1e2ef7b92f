/*
 * Shared playlist-list screen built on the local fragment base. onViewCreated builds the list, its
 * error view and the subclass's adapter, and shows the empty state when there are no playlists.
 * Search text from the base class reaches onSearchQuery, which filters the adapter and picks an
 * empty-state hint according to whether a query is set. The new-playlist menu item opens a
 * NewPlaylistDialog under a fixed tag, and onActivityCreated looks up that tag again to reconnect
 * the callback after recreation.
 */
package ru.landaria.player.Fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.landaria.player.Dialogs.InputCallback;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Fragments.local.AbsLocalFragment;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.popup.TrackDataSource;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.Views.ErrorView;
import ru.landaria.player.utils.ToastUtils;

public abstract class AbsPlaylistFragment extends AbsLocalFragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        InputCallback,
        TrackDataSource {
    public PlaylistDatabase playlistHelper;
    protected ArtistListAdapter playlistAdapter;

    protected abstract ArtistListAdapter createAdapter();

    public abstract int getCurrentPlaylistId();

    public abstract void removeItem(int id);

    public abstract void createPlaylist(String playlist, String name);

    @Override
    public void onRefresh() {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(getResources().getString(R.string.Playlists), R.attr.menu_ic_playlist);

        // The tag must match the one used in onOptionsItemSelected; this makes the fragment the
        // callback again for a dialog that outlived the previous instance.
        NewPlaylistDialog activeDialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("NewPlaylistDialog");
        if (activeDialog != null)
            activeDialog.setInputCallback((InputCallback) this);
    }

    public ArtistInfo getItemAt(int position) {
        return (ArtistInfo) playlistAdapter.getItem(position);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);

        emptyLayout = new ErrorView(getActivity(), listView);
        emptyLayout.setTitle(getString(R.string.nothing_found));
        emptyLayout.setSubtitle(getString(R.string.click_to_create_playlist));

        playlistHelper = PlaylistDatabase.getInstance();

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Created after the list and its listeners; onViewCreated runs before onActivityCreated,
        // so a restored query reaching onSearchQuery finds the adapter already set.
        playlistAdapter = createAdapter();
        listView.setAdapter(playlistAdapter);

        // No rows means no playlists yet, so the hint suggests creating one.
        if (playlistAdapter.getDataCount() < 1) {
            emptyLayout.setTitle(getString(R.string.nothing_found));
            emptyLayout.setSubtitle(getString(R.string.click_to_create_playlist));
            showEmptyState();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        addPlaylistMenuItem(menu);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press opens the same popup as the row's dots icon and consumes the event.
        playlistAdapter.onDotsClick(position, view.findViewById(R.id.imageDots));
        return true;
    }

    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Before onViewCreated the adapter is null and nothing happens. Hiding resets the row
        // animations, and every visibility change reapplies the current search text, which is
        // empty while search is inactive.
        if (playlistAdapter == null)
            return;

        if (!visible)
            releaseSource(playlistAdapter);

        onSearchQuery(getSearchText());
    }

    public void onDestroy() {
        super.onDestroy();
        if (playlistAdapter != null)
            playlistAdapter.release();
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_with_controlls;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.itemNewPlaylist:
                // While WorkerThread.running is set, a wait message is shown instead of the
                // dialog.
                if (WorkerThread.running) {
                    ToastUtils.showWaitMessage();
                } else {
                    NewPlaylistDialog createPlaylistDialog = NewPlaylistDialog.newInstance(
                            1,
                            getCurrentPlaylistId());
                    createPlaylistDialog.setInputCallback((InputCallback) AbsPlaylistFragment.this);
                    createPlaylistDialog.show(getFragmentManager(), "NewPlaylistDialog");
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSearchQuery(String query) {
        // An empty result with a query suggests changing the query; an empty result with no query
        // suggests creating a playlist.
        playlistAdapter.applyFilter(query);
        if (playlistAdapter.getDataCount() > 0)
            emptyLayout.hide();
        else {
            emptyLayout.setTitle(getString(R.string.nothing_found));

            if (TextUtils.isEmpty(query)) {
                emptyLayout.setSubtitle(getString(R.string.click_to_new_playlist));
            } else {
                emptyLayout.setSubtitle(getString(R.string.try_to_change_searchq));
            }

            showEmptyState();
        }
    }

    @Override
    protected void hideListItems() {
        playlistAdapter.setHideItems(true);
    }

    @Override
    protected void showListItems() {
        playlistAdapter.setHideItems(false);
    }
}
