/*
 * Shows a list of playlists through an adapter that subclasses supply, and sends context-menu
 * actions (play all, rename, delete) and the options-menu "new playlist" action either to dialogs
 * or to abstract hooks. onViewCreated builds the list, the status view and the adapter;
 * onActivityCreated finds dialogs that the fragment manager recreated, by the tag they were shown
 * with, and gives each its callback again. oldPlaylistName links the rename path and saved state:
 * it is set when the edit dialog opens, saved as "oldPlsName" and read back when that dialog is
 * found again. While TaskFlags.isBusy is set, edit, delete and create only show a wait message.
 */
package ru.landaria.player.Fragments;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.landaria.player.Dialogs.DeleteConfirmListener;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Dialogs.PlaylistEditCallback;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Fragments.local.AbstractLocalFragment;
import ru.landaria.player.Helpers.DatabaseHelper;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.Views.StatusView;
import ru.landaria.player.adapters.ActivityListener;

public abstract class AbstractPlaylistFragment extends AbstractLocalFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PlaylistEditCallback,
        ActivityListener  {

    /**
     * Name of the playlist being renamed. It is set when the edit dialog opens and is passed as
     * the old name to renamePlaylist once the dialog reports the new one. It survives recreation
     * through onSaveInstanceState.
     */
    String oldPlaylistName;
    protected PlaylistAdapter adapter;
    protected DatabaseHelper resourceHelper;

    /**
     * Receives the confirmation from SureDialog. The position given to the dialog comes back here
     * and goes straight to deletePlaylist.
     */
    private final DeleteConfirmListener deleteCallback = new DeleteConfirmListener() {
        @Override
        public void onDeleteConfirmed(int position) {
            deletePlaylist(position);
        }
    };

    protected abstract void deletePlaylist(int position);



    /**
     * A separate callback for the rename dialog, so that a confirmed name reaches renamePlaylist
     * and not the fragment's own PlaylistEditCallback methods, which handle creating a playlist.
     * Name validation is still done by the fragment.
     */
    private final PlaylistEditCallback editCallback = new PlaylistEditCallback() {
        @Override
        public boolean isPlaylistNameValid(String text) {
            return AbstractPlaylistFragment.this.isPlaylistNameValid(text);
        }

        @Override
        public void onPlaylistRenamed(String text) {
            renamePlaylist(oldPlaylistName, text);
        }
    };

    protected abstract void renamePlaylist(String oldplaylistName, String newPlaylistName);

    @Override
    public void onListReset() {

    }

    protected abstract PlaylistAdapter createAdapter();

    protected abstract int getPlaylistId();

    @Override
    protected void onSearchQuery(String query) {
        // Filters the adapter, then either hides the status view or shows an empty state. Its hint
        // depends on whether the query is blank: "  " trims to length 0 and gets the
        // create-playlist hint, while "rock" with no matches gets the change-query hint.
        adapter.filter(query);
        if (adapter.getItemCount() > 0)
            statusView.hide();
        else {
            statusView.setMessage(getString(R.string.nothing_found));
            if (query.trim().length() == 0)
                statusView.setHint(getString(R.string.click_to_new_playlist));
            else
                statusView.setHint(getString(R.string.try_to_change_searchq));
            showEmptyState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(getResources().getString(R.string.Playlists), R.attr.menu_ic_playlist);

        // Dialogs recreated after a configuration change have lost their callbacks, so each one is
        // found by the tag it was shown with. These tags must match the ones passed to show()
        // further down.
        final NewPlaylistDialog dialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("NewPlaylistDialog");
        if (dialog != null)
            dialog.setCallback(this);

        final NewPlaylistDialog editDialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("EditNewPlaylistDialog");
        if (editDialog != null) {
            // Restores the name saved in onSaveInstanceState, so a rename confirmed after
            // recreation still knows which playlist it changes.
            oldPlaylistName = savedInstanceState.getString("oldPlsName");
            editDialog.setCallback(editCallback);
        }

        final SureDialog deleteDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
        if (deleteDialog != null)
            deleteDialog.setCallback(deleteCallback);
    }

    @Override
    public void applyColorFilter2(ColorFilter colorFilter) {
        statusView.setColorFilter(colorFilter);
        applyColorFilter(colorFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView must be assigned before applyListAnimation and the StatusView constructor,
        // because both use it.
        listView = (ListView) view.findViewById(android.R.id.list);

        applyListAnimation();

        statusView = new StatusView(getActivity(), listView);
        statusView.setMessage(getString(R.string.nothing_found));
        statusView.setHint(getString(R.string.click_to_create_playlist));

        resourceHelper = DatabaseHelper.getInstance();

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        adapter = createAdapter();
        listView.setAdapter(adapter);

        // An adapter that is empty at creation shows the empty state at once, without waiting for
        // a search.
        if (adapter.getItemCount() < 1) {
            statusView.setMessage(getString(R.string.nothing_found));
            statusView.setHint(getString(R.string.click_to_create_playlist));
            showEmptyState();
        }
    }

    protected abstract void playAll(int position);

    @Override
    public boolean onPlaylistContextItem(MenuItem item, int position) {
        final PlaylistItem playlist = (PlaylistItem) adapter.getItem(position);
        switch (item.getItemId()) {
            case R.id.itemPlayAll:
                playAll(position);
                break;
            case R.id.itemEditAlbum:
                if (TaskFlags.isBusy) {
                    ToastUtils.showWaitMessage();
                } else {
                    // Only playlists of type 1 can be renamed. Any other type shows a generic
                    // error toast.
                    if (playlist.type == 1) {
                        NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(
                                2,
                                resourceHelper.getCurrentPlaylistId());
                        dialog.setCallback(editCallback);
                        dialog.show(getFragmentManager(), "EditNewPlaylistDialog");
                        // Stored for editCallback, which reads it only when the dialog later
                        // reports the new name.
                        oldPlaylistName = playlist.name;
                    } else {
                        ToastUtils.showShort(getString(R.string.error) +
                                getString(R.string.error_unknown));
                    }
                }
                break;
            case R.id.itemDeleteList:
                if (TaskFlags.isBusy) {
                    ToastUtils.showWaitMessage();
                } else {
                    SharedPreferences preferences = SettingsFragment.getPreferences(getActivity());
                    // When the "deletePlaylstNoAsk" preference is true, the playlist is deleted
                    // without asking. Otherwise SureDialog gets that same key, and the position it
                    // later hands to deleteCallback.
                    if (preferences.getBoolean("deletePlaylstNoAsk", false)) {
                        deletePlaylist(position);
                    } else {
                        SureDialog dialog = SureDialog.newInstance("deletePlaylstNoAsk", getString(R.string.delete_playlist), position);
                        dialog.setCallback(deleteCallback);
                        dialog.show(getFragmentManager(), "SureDialog");
                    }
                }
                break;
        }
        // Runs for every item id, including ids no case matches, and the method reports every item
        // as handled.
        hideSearchKeyboard();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_playlist, menu);
    }

    @Override
    public void onUserVisibilityChanged(boolean visible) {
        super.onUserVisibilityChanged(visible);
        // The layout animation starts when the fragment turns hidden. On every change the current
        // query is applied again, so the list and the empty state match the search text.
        if (!visible)
            startListAnimation();
        String query = getSearchQuery();
        onSearchQuery(query);
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // A long press opens the same context menu as the item's dots icon, anchored to that icon.
        adapter.showContextMenu(position, view.findViewById(R.id.imageDots));
        return true;
    }

    @Override
    protected void enableEditMode() {
        adapter.setEditMode(true);
    }

    @Override
    protected void disableEditMode() {
        adapter.setEditMode(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_with_controlls;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null name is saved, so "oldPlsName" is present only after a rename has been
        // started.
        if (oldPlaylistName != null)
            outState.putString("oldPlsName", oldPlaylistName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.itemNewPlaylist:
                if (TaskFlags.isBusy)
                    ToastUtils.showWaitMessage();
                else {
                    // Mode 1 with this fragment's playlist id opens the create dialog, and the
                    // fragment itself handles the result.
                    final NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(1,
                            getPlaylistId());
                    dialog.setCallback(this);
                    dialog.show(getFragmentManager(), "NewPlaylistDialog");
                }
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
}
