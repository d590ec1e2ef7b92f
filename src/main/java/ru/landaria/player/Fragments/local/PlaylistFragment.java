/*
 * Lists playlists and opens, imports, renames, adds and deletes them. Row 0 is the recently added
 * list; other rows are database playlists when their trackCount field is 1, named by title, and
 * playlist files otherwise, with subtitle as the file path. getTracks, stateAt and removePlaylist
 * each apply this same split, so they must change together. Changes to the playlist set go through
 * playlistHelper and then rerun the current search so the list shows them.
 */
package ru.landaria.player.Fragments.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;

import ru.landaria.player.R;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Fragments.ArtistListAdapter;
import ru.landaria.player.Fragments.AbsPlaylistFragment;
import ru.landaria.player.Fragments.ArtistInfo;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.PlaylistParser;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.Helpers.popup.PlaylistPopupController;
import ru.landaria.player.Tasks.ThreadFinishListener;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.ToastUtils;

public class PlaylistFragment extends AbsPlaylistFragment {
    @Override
    public AbsStateData getState(int im) {
        return stateAt(im);
    }

    public ContextMenuHelper createDataLoader() {
        return new PlaylistPopupController(this, ItemList.Playlist, this, true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_import_playlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemImportPlaylists) {
            // Importing runs on a worker thread; refreshActivity(true) is called before it starts,
            // and the finish listener calls refreshActivity(false) and disables the fragment
            // unless shouldReload() returns true.
            WorkerThread task = new WorkerThread() {
                @Override
                public void doWork() {
                    long ti = System.currentTimeMillis();
                    AppLog.logInfo("playlist: start to import playlists");
                    playlistHelper.importMediaStorePlaylists(true);
                    AppLog.logInfo("playlist: end of importing playlists time = " + (System.currentTimeMillis() - ti));
                }
            };

            task.setListener(new ThreadFinishListener() {
                @Override
                public void onThreadFinished(WorkerThread thread) {
                    if (!shouldReload()) {
                        PlaylistFragment.this.refreshActivity(false);
                        setEnabled(false);
                    }
                }
            });

            refreshActivity(true);
            task.start();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void createPlaylist(String old, String fresh) {
        // Renames the table named old to fresh and updates the matching playlists row in one
        // transaction; if either step throws, endTransaction runs without setTransactionSuccessful
        // and both are rolled back.
        playlistHelper.database.beginTransactionNonExclusive();
        try {
            playlistHelper.database.execSQL("ALTER TABLE " + quoteIdentifier(old) + " RENAME TO " + quoteIdentifier(fresh) + ";");
            ContentValues values = new ContentValues();
            values.put("playlist", fresh);
            playlistHelper.database.update("playlists", values, "playlist = ?", new String[]{old});
            playlistHelper.database.setTransactionSuccessful();
        } finally {
            playlistHelper.database.endTransaction();
        }
        onSearchQuery(getSearchText());
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        replaceFragment(TracksLocalFragment.newInstance(stateAt(position)), false);
    }

    @Override
    public boolean nameExists(String caption) {
        return playlistHelper.playlistExists(caption);
    }

    @Override
    public void onSelected(String item) {
        // No playlist is added while a worker thread runs; isTaskRunning shows the wait toast in
        // that case.
        if (!isTaskRunning()) {
            playlistHelper.addPlaylist(item);
            onSearchQuery(getSearchText());
        }
    }

    public static boolean isTaskRunning() {
        if (WorkerThread.running) {
            ToastUtils.showShortRes(R.string.please_wait);
            return true;
        }
        return false;
    }

    public static Cursor queryPlaylists(String query) {
        // The search text is wrapped in % on both sides, so an empty query matches every playlist,
        // and any % or _ typed in it also acts as a LIKE wildcard.
        return PlaylistDatabase.getInstance().database
                .rawQuery("SELECT playlist, parent, type FROM playlists WHERE playlist LIKE ? ",
                new String[]{"%" + query + "%"});
    }

    @Override
    public ArrayList getTracks(int p) {
        ArtistInfo selectedPlaylist = (ArtistInfo) playlistAdapter.getItem(p);
        // Position 0 passes a fixed name with RecentlyAdded; other rows read tracks from the
        // database by title or parse the file at subtitle.
        if (p == 0) {
            return playlistHelper.queryTracks("recentlyaddedblablatempstellioru", ItemList.RecentlyAdded);
        } else if (selectedPlaylist.trackCount == 1) {
            return playlistHelper.getPlaylistTracks(selectedPlaylist.title);
        } else {
            return PlaylistParser.parse(new File(selectedPlaylist.subtitle), getActivity());
        }
    }

    public PhoneStateData stateAt(int im) {
        ArtistInfo selectedPlaylist = (ArtistInfo) playlistAdapter.getItem(im);
        // Builds the state TracksLocalFragment opens with: RecentlyAdded for row 0, Playlist with
        // the title, or PlsFile with title and file path.
        if (im == 0) {
            return new PhoneStateData(ItemList.RecentlyAdded, null, null, null, null);
        } else if (selectedPlaylist.trackCount == 1) {
            return new PhoneStateData(ItemList.Playlist, null, selectedPlaylist.title, null, null);
        } else {
            return new PhoneStateData(ItemList.PlsFile, null, selectedPlaylist.title, selectedPlaylist.subtitle, null);
        }
    }

    @Override
    public void removeItem(int pos) {
        removePlaylist((ArtistInfo) playlistAdapter.getItem(pos));
    }

    @Override
    protected ArtistListAdapter createAdapter() {
        return new PlaylistListAdapter(getActivity(), createDataLoader(), listView);
    }

    @Override
    public int getCurrentPlaylistId() {
        // Returns the playlist count from the helper.
        return playlistHelper.countPlaylists();
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside, so my"list becomes
        // "my""list" in the SQL.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private void removePlaylist(ArtistInfo info) {
        // Only file-based playlists have a file at subtitle to delete; the database entry is
        // removed in both cases.
        if (info.trackCount != 1)
            NeoFile.fromPath(info.subtitle).delete();
        playlistHelper.deletePlaylist(info.title);
        onSearchQuery(getSearchText());
    }
}
