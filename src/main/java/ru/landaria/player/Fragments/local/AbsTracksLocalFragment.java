/*
 * Base for track lists read from local storage. The sort menu opens a PrefDialog on the
 * "sort<Key>_pos" preference. A fresh start with an empty global playlist makes this list the
 * playing one. setEnabled reloads tracks through PlayerUtils.loadTracks and, when this list is the
 * playing one, moves the player's index to the same track. Deleting files first checks SD-card
 * write access, which may need the folder chooser on request 3731. It then drops the rows from the
 * UI, and a WorkerThread removes the files and every database and MediaStore row that holds their
 * paths.
 */
package ru.landaria.player.Fragments.local;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Dialogs.ChooserResult;
import ru.landaria.player.Dialogs.FoldersChooserDialog;
import ru.landaria.player.Dialogs.PrefDialog;
import ru.landaria.player.Dialogs.ToPlaylistDialog;
import ru.landaria.player.Fragments.AbsTracksFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.popup.LocalTrackPopupController;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.ThreadFinishListener;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.adapters.AudioListAdapter;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

public abstract class AbsTracksLocalFragment extends AbsTracksFragment {
    /**
     * Playlist database singleton, taken in onCreate.
     */
    protected PlaylistDatabase database;
    protected boolean showFilenames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.database = PlaylistDatabase.getInstance();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setTracks(ArrayList tracks) {
        // Tracks arriving before the adapter exists are dropped; otherwise the adapter takes them
        // and the source is released.
        if (this.listSource != null) {
            ((AudioListAdapter) this.listSource).setItems(tracks);
            releaseSource(listSource);
        }
    }

    @Override
    public void onRefresh() {
        reloadList();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.bar_sort, menu);
    }

    /**
     * Removes the MediaStore audio rows whose _data equals the path. A null resolver or path does
     * nothing, and any exception is swallowed, so the caller goes on either way.
     */
    public static void deleteFromMediaStore(Context context, String path) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null && path != null) {
                resolver.delete(
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        "_data = ?", new String[]{path});
            }
        } catch (Exception ignored) {
        }
    }

    public LocalTrackPopupController createDeleteHelper() {
        return new LocalTrackPopupController(this, this, true, stateData);
    }

    /**
     * Returns true when the path can be written. For a read-only SD-card path, it stores the
     * callback in the fragment's arguments, if the fragment has any, and shows the SD permission
     * alert with requestCode, then returns false. The caller must then stop, and the action is
     * resumed from onActivityResult.
     */
    public static boolean ensureFolderSelected(String path, int requestCode, Fragment fragment, int callback) {
        if (NeoFile.isSdCardReadOnly(path)) {
            if (fragment.getArguments() != null)
                fragment.getArguments().putInt("callback", callback);
            FoldersChooserDialog.showSdCardPermissionAlert(fragment, requestCode);
            return false;
        }
        return true;
    }

    public static boolean ensureAudioFolderSelected(Audio track, int requestCode, Fragment fragment, int callback) {
        return ensureFolderSelected(track.getPath(), requestCode, fragment, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for a folder request is used, and a null chooser result is
        // ignored.
        if (resultCode == Activity.RESULT_OK && this.isFolderRequest(requestCode)) {
            ChooserResult result = FoldersChooserDialog.buildChooserResult(data, this);
            if (result != null)
                this.onFolderChosen(result.itemIndex, requestCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Keys and defaults follow the same ItemList groups as getSortOrder. Playlist-type lists
        // get only the first three entries of sort_array, so they can store only indexes 0 to 2.
        // Any other list type uses the key "sort_pos" with default 2.
        if (item.getItemId() == R.id.itemSort) {
            String keyName = "";
            int defVal;
            String[] entryValues;
            String[] allEntryValues = getResources().getStringArray(R.array.sort_array);
            if (((PhoneStateData) stateData).list == ItemList.Album) {
                defVal = 6;
                keyName = "Album";
                entryValues = allEntryValues;
            } else if (((PhoneStateData) stateData).list == ItemList.Artist) {
                defVal = 0;
                keyName = "Artist";
                entryValues = allEntryValues;
            } else if (((PhoneStateData) stateData).list == ItemList.Playlist || ((PhoneStateData) stateData).list == ItemList.PlsFile || ((PhoneStateData) stateData).list == ItemList.RecentlyAdded) {
                defVal = 0;
                keyName = "Playlist";
                entryValues = new String[3];
                System.arraycopy(allEntryValues, 0, entryValues, 0, 3);
            } else if (((PhoneStateData) stateData).list == ItemList.Genre) {
                defVal = 2;
                keyName = "Genre";
                entryValues = allEntryValues;
            } else if (((PhoneStateData) stateData).list == ItemList.Folders) {
                defVal = 0;
                keyName = "Folder";
                entryValues = allEntryValues;
            } else {
                defVal = 2;
                entryValues = allEntryValues;
            }
            // The dialog opens on the stored index, or on the default when nothing is stored, and
            // gets the key base "sort<Key>" to write back to.
            PrefDialog prefDialog = PrefDialog.newInstance(App.getPreferences().getInt("sort" + keyName + "_pos", defVal), entryValues,
                    getString(R.string.sort), "sort" + keyName, getString(R.string.reverse_order));
            prefDialog.show(getFragmentManager(), "PrefDialog");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Unlike the base class, a pull during a running worker shows a please-wait toast instead
        // of doing nothing.
        if (!WorkerThread.running) {
            getMainActivity().rescanMedia();
        } else {
            ToastUtils.showShortRes(R.string.please_wait);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The filename display flag is read from preferences each time the activity is created.
        showFilenames = App.getPreferences().getBoolean("filenamelist", false);

        // Runs only on a fresh start, not on a restore. An empty global playlist with a non-empty
        // list here makes this list the playing one. If it is the same list that played before,
        // the saved index_track and Landaria.CurTime are restored. Otherwise playback starts at
        // index 0, time 0.
        if (savedInstanceState == null) {
            if (PlayingService.playlist.size() == 0 && ((AudioListAdapter) listSource).items.size() != 0) {
                int index = 0;
                int curTime = 0;
                if (index < ((AudioListAdapter) this.listSource).items.size() && this.isSamePlaying()) {
                    index = App.getPreferences().getInt("index_track", 0);
                    setSmartSelection(listView, index);
                    curTime = App.getPreferences().getInt("Landaria.CurTime", 0);
                }
                AppLog.logInfo("list: changePlaylistGlobally is called because global list is empty! savedIndex = " + index + " isCurrentList = " + isSamePlaying());
                getMainActivity().setPlayingList(((AudioListAdapter) this.listSource).items, index, false, stateData, true, false, curTime);
            }
        }

        if (!TrackFiles.isExternalStorageMounted()) {
            this.reloadList();
        }
    }

    @Override
    public void setEnabled(boolean state) {
        // Nothing happens while a reload is pending. Enabling only redraws the adapter, and the
        // reload and resync below run only when the fragment is disabled.
        if (this.shouldReload()) {
            return;
        }

        if (state) {
            ((AudioListAdapter) this.listSource).notifyDataSetChanged();
            return;
        }

        if (!TrackFiles.isExternalStorageMounted()) {
            this.reloadList();
        } else {
            emptyLayout.hide();
            ((AudioListAdapter) this.listSource).setHideItems(false);
        }

        MainActivity activity = getMainActivity();
        // Tracks are loaded fresh from storage for the current state.
        ArrayList<Audio> tracks = PlayerUtils.loadTracks((PhoneStateData) stateData);

        // With no global playlist, this list becomes the playing list from index 0, and the rest
        // of the resync is skipped.
        if (PlayingService.playlist.size() == 0 && tracks.size() > 0) {
            this.allTracks = tracks;
            onSearchQuery(getSearchText());
            releaseSource(listSource);
            activity.setPlayingList(this.allTracks, 0, false, stateData, true, false);
            return;
        }

        // The comparison uses the adapter's items as they stood before the reload, so it tells
        // whether this was the playing list.
        boolean isCurrentList = PlayerUtils.areListsEqual(((AudioListAdapter) this.listSource).items, PlayingService.playlist);
        this.allTracks = tracks;
        onSearchQuery(getSearchText());
        releaseSource(listSource);

        if (!isCurrentList)
            return;

        // MAX_VALUE stands for "not found", and it fails the index < playlist.size() check, so a
        // missing track leaves the player alone. Example: the playing track is the fourth of ten
        // rows, so index becomes 3 and the list is re-sent with index 3.
        int index = Integer.MAX_VALUE;

        if (PlayingService.currentIndex < PlayingService.playlist.size()) {
            Audio track = (Audio) PlayingService.playlist.get(PlayingService.currentIndex);
            int size = ((AudioListAdapter) this.listSource).items.size();

            for (int i = 0; i < size; ++i) {
                if (track.equals(((AudioListAdapter) this.listSource).getItemAt(i))) {
                    index = i;
                    break;
                }
            }

            if (size > 0 && index < PlayingService.playlist.size())
                activity.setPlayingList(((AudioListAdapter) this.listSource).items, index, true, stateData, true, false);
        }
    }

    protected void reloadList() {
        ((AudioListAdapter) this.listSource).setHideItems(true);
        emptyLayout.showUsbExtractError();
        if (this.pullToRefresh != null) {
            getMainActivity().attachPullToRefresh(this, this.pullToRefresh);
        }
    }

    public void addToPlaylist(ArrayList selectedTracks) {
        showAddToPlaylistDialog(selectedTracks, stateData, getFragmentManager());
    }

    public static void showAddToPlaylistDialog(ArrayList selectedTracks, AbsStateData state, FragmentManager fm) {
        (state.list == ItemList.Playlist ? ToPlaylistDialog.newInstanceHiding(selectedTracks, state.title) : ToPlaylistDialog.newInstance(selectedTracks)).show(fm, "ToPlaylistDialog");
    }

    protected boolean isFolderRequest(int requestCode) {
        // 3731 is the request code that the delete action passes to ensureAudioFolderSelected, so
        // only that flow counts as a folder request.
        return requestCode == 3731;
    }

    protected void onFolderChosen(int target, int requestCode, Intent data) {
        if (requestCode == 3731) {
            // Retry the pending file deletion once the folder has been chosen
            getMainActivity().listContainer.postDelayed(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    // The retry runs 800 ms later, and only if the empty view exists, no reload is
                    // pending and the selection array still matches the adapter's row count.
                    if (emptyLayout != null && !shouldReload()) {
                        boolean[] selection = ((AudioListAdapter) listSource).getSelection();
                        if (selection.length == ((AudioListAdapter) listSource).getCount()) {
                            emptyLayout.hide();
                            onSelectedAction(R.id.itemDeleteFile, selection);
                        }
                    }
                }
            }, 800);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onSelectedAction(int action, final boolean[] selected) {
        // Handles the actions for a selection mask. Any other action goes to the base class.
        switch (action) {
            case R.id.itemToPlaylist:
                ArrayList selectedTracks = filterByMask(selected, ((AudioListAdapter) this.listSource).items);
                addToPlaylist(selectedTracks);
                break;
            case R.id.itemDeleteFile:
                // A delete is refused while any WorkerThread runs.
                if (WorkerThread.running) {
                    ToastUtils.showShortRes(R.string.please_wait);
                } else {
                    final ArrayList list = filterByMask(selected, ((AudioListAdapter) this.listSource).items);
                    // Every selected track is checked. The first one on a read-only SD card stops
                    // the whole delete with false, and it resumes after the folder is chosen.
                    for (Audio t : (ArrayList<Audio>) list) {
                        if (!ensureAudioFolderSelected(t, 3731, this, action)) {
                            return false;
                        }
                    }

                    final MainActivity activity = getMainActivity();
                    // Rows leave the UI before the worker starts. The flag tells removeSelected
                    // whether this list is the playing list.
                    removeSelected(activity, selected, PlayerUtils.areListsEqual(PlayingService.playlist, ((AudioListAdapter) this.listSource).items));
                    refreshActivity(true);

                    WorkerThread work = new WorkerThread() {
                        @Override
                        public void doWork() {
                            PlaylistDatabase database = PlaylistDatabase.getInstance();
                            // setTransactionSuccessful is reached only when every deletion and
                            // rebuildFolders finish without throwing; otherwise endTransaction
                            // rolls back the playlist database rows. File deletions and MediaStore
                            // deletes lie outside this transaction.
                            database.database.beginTransactionNonExclusive();
                            try {

                            for (Audio track : (ArrayList<Audio>) list) {
                                final String path = track.getPath();
                                final NeoFile file = NeoFile.fromPath(path);
                                file.delete();

                                // The path is removed from each playlist's table, then from
                                // alltracks, MediaStore and the player cache.
                                String[] playlists = database.getPlaylistNamesExcept((String[]) null);
                                for (String playlist : playlists) {
                                    database.database.delete(PlaylistDatabase.toTableName(playlist), "_data = ?", new String[]{path});
                                }
                                database.database.delete("alltracks", "_data = ?", new String[]{path});
                                activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{path});
                                PlayerDatabase.getInstance().deleteCachedByPath(path);
                            }

                            database.rebuildFolders();
                            database.database.setTransactionSuccessful();
                            } finally {
                                database.database.endTransaction();
                            }
                        }
                    };
                    // When the worker finishes, the activity is refreshed again, unless a reload
                    // is pending.
                    work.setListener(new ThreadFinishListener() {
                        @Override
                        public void onThreadFinished(WorkerThread context) {
                            if (!shouldReload()) {
                                refreshActivity(false);
                            }
                        }
                    });
                    work.start();
                }
                break;
            default:
                return super.onSelectedAction(action, selected);
        }
        return true;
    }

    protected void showEmptyTracks() {
        // Shows the generic error and binds pull-to-refresh again when it exists.
        emptyLayout.showGenericError();
        if (this.pullToRefresh != null) {
            getMainActivity().attachPullToRefresh(this, this.pullToRefresh);
        }
    }

    /**
     * The empty view shows only while the list has no rows.
     */
    protected void showEmptyState() {
        if (listSource.getDataCount() == 0)
            showEmptyTracks();
        else
            emptyLayout.hide();
    }
}
