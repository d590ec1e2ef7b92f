/*
 * Shows a list of local tracks, either a library view or a named playlist, and carries out the
 * actions on it: adding chosen tracks to a playlist, playing them, removing them from the list and
 * deleting their files. The list kind, title, tracks, adapter and database helper are inherited
 * fields, filled from the arguments that the two factory methods pack. Almost every action first
 * checks TaskFlags.isRunning and only shows a wait toast while another task runs. Removing tracks
 * from a non-playlist view turns the view into "Default Playlist" through switchToDefaultPlaylist,
 * which rewrites that playlist from tracks and installs a new adapter. Deleting files happens in a
 * background TaskFlags task while the activity's loading indicator is shown.
 */
package ru.landaria.player.Fragments.local;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import ru.landaria.player.Adapters.TracksAdapter;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Dialogs.ToPlaylistDialog;
import ru.landaria.player.Fragments.SettingsFragment;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.DatabaseHelper;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.Utils.PlaylistUtils;
import ru.landaria.player.utils.ToastUtils;

public class ListTracksFragment extends AbstractLocalListFragment {

    /**
     * Packs the arguments: the list kind is stored as its ordinal under "icon", scanPath goes
     * under "title" and Folder under "search". Unlike newInstanceWithPath, no "path" key is set.
     */
    public static ListTracksFragment newInstance(ArrayList tracks, String scanPath, ItemsList ItemsList, String Folder) {
        ListTracksFragment abstractTracksFragment = new ListTracksFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tracks", tracks);
        bundle.putInt("icon", ItemsList.ordinal());
        bundle.putString("search", Folder);
        bundle.putString("title", scanPath);
        abstractTracksFragment.setArguments(bundle);
        return abstractTracksFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int requestType, Intent data) {
        super.onActivityResult(requestCode, requestType, data);
    }

    /**
     * Uses the same keys as newInstance and also stores path under "path".
     */
    public static ListTracksFragment newInstanceWithPath(ArrayList pathArrayList, String title, ItemsList ItemsList, String search, String path) {
        ListTracksFragment abstractTracksFragment = new ListTracksFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tracks", pathArrayList);
        bundle.putInt("icon", ItemsList.ordinal());
        bundle.putString("search", search);
        bundle.putString("title", title);
        bundle.putString("path", path);
        abstractTracksFragment.setArguments(bundle);
        return abstractTracksFragment;
    }

    /**
     * Playlists get the hint about tapping to add tracks; every other list kind gets the
     * pull-to-scan hint.
     */
    @Override
    protected String buildSearchArguments() {
        return listType == ItemsList.Playlist ?
                getString(R.string.click_on_for_add_to_playlist)
                : getString(R.string.pull_for_scanning);
    }

    /**
     * Picks the action-bar menu resource from the list kind: the playlist menu for playlists, the
     * option menu for everything else.
     */
    @Override
    protected int setupSearchActionBar() {
        return listType == ItemsList.Playlist ?
                R.menu.action_playlist :
                R.menu.action_option;
    }

    /**
     * Handles an action-mode menu item over the chosen flags. Each branch returns early while
     * TaskFlags.isRunning is set; itemToPlaylist shows showWaitMessage, while the others show the
     * please_wait string.
     */
    @Override
    protected void onSelectionAction(MenuItem item, boolean[] chosen) {
        switch (item.getItemId()) {
            case R.id.itemToPlaylist:
                if (TaskFlags.isRunning) {
                    ToastUtils.showWaitMessage();
                    return;
                }
                // The dialog receives the tracks that getChosenTracks builds from the chosen flags
                // and the adapter's list.
                ToPlaylistDialog toPlaylistDialog = ToPlaylistDialog.newInstance(getChosenTracks(chosen, adapter.audios));
                toPlaylistDialog.show(getFragmentManager(), "ToPlaylistDialog");
                break;
            case R.id.itemPlayAll:
                if (TaskFlags.isRunning) {
                    ToastUtils.showShortRes(R.string.please_wait);
                    return;
                }
                MainActivity currentActivity = getMainActivity();
                ArrayList arrayList = getChosenTracks(chosen, adapter.audios);
                // Both the fragment's tracks and the adapter now hold only the chosen tracks, so
                // switchToDefaultPlaylist below stores just these in "Default Playlist".
                adapter.setAudios(tracks = arrayList);
                // The playlist panel gets the same list, starting at index 0, before playback is
                // started on it.
                currentActivity.playlistPanel.setTracks(arrayList, 0, R.menu.action_playlist, false);
                // forceReload is raised before startPlaying, in the same way as in
                // onActivityCreated.
                PlayingService.forceReload = true;
                currentActivity.startPlaying(arrayList, 0);
                // true makes switchToDefaultPlaylist also save the new list as the last list.
                switchToDefaultPlaylist(true);
                break;
            case R.id.itemDeleteTrack:
                if (TaskFlags.isRunning) {
                    ToastUtils.showShortRes(R.string.please_wait);
                    return;
                }
                MainActivity mainActivity = getMainActivity();
                // Computed before removeSelectedTracks runs, so it compares the service's playlist
                // with the list as it was when the action was picked.
                boolean isCurrent = PlaylistUtils.isSameList(PlayingService.playlist, adapter.audios);
                if (listType == ItemsList.Playlist) {
                    // In a playlist view, the chosen tracks are collected before
                    // removeSelectedTracks runs. Each of them is then removed from the playlist
                    // named by title, all inside one database transaction.
                    databaseHelper.database.beginTransactionNonExclusive();
                    ArrayList chosenArrayList = getChosenTracks(chosen, adapter.audios);
                    removeSelectedTracks(mainActivity, chosen, isCurrent);
                    for (Audio track : (ArrayList<Audio>) chosenArrayList)
                        databaseHelper.removeFromPlaylist(track, title);
                    databaseHelper.database.setTransactionSuccessful();
                    databaseHelper.database.endTransaction();
                } else {
                    // In a library view, after the removal, whatever tracks remain become the
                    // Default Playlist, which is saved as the last list only if this list was the
                    // one playing.
                    removeSelectedTracks(mainActivity, chosen, isCurrent);
                    switchToDefaultPlaylist(isCurrent);
                }
                break;
            case R.id.itemDeleteFile:
                if (TaskFlags.isRunning) {
                    ToastUtils.showShortRes(R.string.please_wait);
                    return;
                }
                // These locals are final because the anonymous task below captures them.
                final MainActivity activity = getMainActivity();
                boolean isCurrentAudio = PlaylistUtils.isSameList(PlayingService.playlist, adapter.audios);
                final ArrayList list = getChosenTracks(chosen, adapter.audios);
                // Rows leave the on-screen list right away, and the indicator stays visible until
                // the background task's onFinish hides it.
                removeSelectedTracks(activity, chosen, isCurrentAudio);
                activity.loadingIndicator.setVisible(true);

                // Deletes the files and removes them from every playlist, the library and the media store
                TaskFlags task = new TaskFlags() {
                    @Override
                    public void doInBackground() {
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                        // All database deletions for every track share one transaction. If an
                        // exception skips setTransactionSuccessful, the finally block still ends
                        // the transaction and the row deletions are rolled back, but files that
                        // were already deleted stay deleted.
                        databaseHelper.database.beginTransactionNonExclusive();
                        try {
                            for (Audio track : (ArrayList<Audio>) list) {
                                String data = track.getPath();
                                File file = new File(data);
                                // The loop goes on to clear the rows for this path whatever
                                // File.delete returns.
                                file.delete();
                                // Playlist names are read again for each track, and the track is
                                // removed from each of them.
                                String[] playLists = databaseHelper.getPlaylistNames();
                                for (String playlist : playLists)
                                    databaseHelper.removeFromPlaylist(track, playlist);
                                // Rows in alltracks and in the media store are matched by their
                                // _data column against the file path, and the cached entry is
                                // matched by the same path.
                                databaseHelper.database.delete("alltracks", "_data = ?", new String[]{data});
                                activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{data});
                                PlayerDatabase.getInstance().deleteCachedByPath(data);
                            }
                            databaseHelper.database.setTransactionSuccessful();
                        } finally {
                            databaseHelper.database.endTransaction();
                        }
                    }
                };
                task.setOnFinish(new Runnable() {
                    @Override
                    public void run() {
                        // The indicator is hidden only while the fragment's view still exists;
                        // once that view is destroyed, onFinish does nothing.
                        if (!isViewDestroyed()) activity.loadingIndicator.setVisible(false);
                    }
                });
                task.start();
                break;
        }
    }

    @Override
    protected int getActionModeMenu() {
        return listType == ItemsList.Playlist ?
                R.menu.action_mode_playlist :
                R.menu.action_mode_option;
    }

    /**
     * For a playlist, the table named by title is emptied and refilled from tracks in their
     * current order. The title goes inside brackets with every "]" doubled, so "A]B" becomes
     * [A]]B]. The saved sort settings are then reset to -1, false and null; commit writes them
     * synchronously. Every other list kind is switched to the Default Playlist.
     */
    @Override
    public void onDialogConfirmed(int requestCode, int requestType, boolean checked) {
        if (listType == ItemsList.Playlist) {
            databaseHelper.database.execSQL("delete from [" + title.replace("]", "]]") + "]");
            databaseHelper.addToPlaylist(tracks, title);
            SettingsFragment.getPreferences().edit().putInt("sortPlaylist_post", -1)
                    .putBoolean("sortPlaylist_check", false)
                    .putString("sortPlaylist", null).commit();
        } else switchToDefaultPlaylist(checked);
    }

    // Shows the current tracks as the default playlist
    private void switchToDefaultPlaylist(boolean checked) {
        // The title, list kind and path are reset first, because saveLastList and setTitleAndIcon
        // read them.
        title = "Default Playlist";
        listType = ItemsList.Playlist;
        path = null;
        if (checked) PlaylistUtils.saveLastList(title, listType, SettingsFragment.getSettingsPrefs(getActivity()), path, getListPosition());
        setTitleAndIcon(title, R.attr.menu_ic_playlist);
        // Clearing before adding leaves "Default Playlist" holding exactly the current tracks,
        // with no duplicates from earlier contents.
        databaseHelper.clearPlaylist(title);
        databaseHelper.addToPlaylist(tracks, title);
        refreshActionBar();
        resetSelection();
        // The selection is reset before the list gets a new adapter, built with the playlist menu
        // and the playlist flag set to true, which matches what initViews does for playlists.
        adapter = new TracksAdapter(tracks, getActivity(), this, R.menu.action_playlist, getItemStyle(), PlayingService.currentIndex, true);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle save) {
        super.onActivityCreated(save);
        // Runs only on first creation, when no state is saved, so recreating the fragment does not
        // start playback again.
        if (save == null) {
            Bundle extras = getArguments();
            boolean instantlyPlay = extras.getBoolean("instantly_play", false);
            // Starts at index 0 only when the instantly_play argument is true and the list is not
            // empty; an empty list is left alone.
            if (instantlyPlay && tracks.size() > 0) {
                MainActivity mainActivity = getMainActivity();
                PlayingService.forceReload = true;
                mainActivity.startPlaying(tracks, 0);
                onInstantlyPlayed();
            }
        }
    }

    /**
     * Removes one row, unless a task is running.
     */
    private void deleteTrack(int position) {
        if (TaskFlags.isRunning) {
            ToastUtils.showShortRes(R.string.please_wait);
            return;
        }
        MainActivity mainActivity = getMainActivity();
        boolean isCurrent = PlaylistUtils.isSameList(PlayingService.playlist, adapter.audios);
        // The Audio is read before removeTrackUpdatingPlayer runs, so the playlist entry removed
        // is the one that sat at position when the item was picked.
        Audio audio = (Audio) adapter.audios.get(position);
        removeTrackUpdatingPlayer(mainActivity, position, isCurrent);
        if (listType == ItemsList.Playlist)
            databaseHelper.removeFromPlaylist(audio, title);
        else
            switchToDefaultPlaylist(isCurrent);
    }

    @Override
    public boolean onItemMenuSelected(MenuItem item, int position) {
        // The base class handles the item first. This class handles only itemDeleteTrack, which
        // returns true even when deletion is refused with a wait message.
        if (super.onItemMenuSelected(item, position)) return true;
        switch (item.getItemId()) {
            case R.id.itemDeleteTrack:
                if (TaskFlags.isRunning) {
                    ToastUtils.showWaitMessage();
                } else {
                    deleteTrack(position);
                }
                // The search keyboard is hidden whether or not the track was deleted.
                hideSearchKeyboard();
                return true;
        }
        return false;
    }


    @Override
    protected void initViews(View view) {
        super.initViews(view);
        MainActivity activity = getMainActivity();
        boolean isPlaylist = (listType == ItemsList.Playlist);
        // The row menu and the final flag both follow the list kind, and
        // PlayingService.currentIndex is passed in with them.
        adapter = new TracksAdapter(tracks, activity, this,
                isPlaylist ? R.menu.action_playlist : R.menu.action_option,
                getItemStyle(), PlayingService.currentIndex, isPlaylist);
        listView.setAdapter(adapter);
        setupListView();
        // The empty hint is shown only when the adapter reports zero items.
        if (adapter.itemCount() == 0) showEmptyHint();
    }
}
