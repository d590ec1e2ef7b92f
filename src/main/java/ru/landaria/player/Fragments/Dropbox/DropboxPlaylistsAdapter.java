/*
 * Lists Dropbox playlists by name: the query groups dropbox_playlist rows by playlist, leaving out
 * the one named Current in any letter case, and each row becomes an item titled from column 0 with
 * a track count from column 1.
 */
package ru.landaria.player.Fragments.Dropbox;

import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;

import ru.landaria.player.Fragments.ArtistInfo;
import ru.landaria.player.Fragments.ArtistListAdapter;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;

class DropboxPlaylistsAdapter extends ArtistListAdapter {

    public DropboxPlaylistsAdapter(Context context, ContextMenuHelper helper, ListView listView) {
        super(context, helper, listView);
    }

    @Override
    public ArtistInfo getItemAt(int position) {
        // Reads only the playlist name at this position; the count stays on the cursor for
        // getTrackCount.
        this.cursor.moveToPosition(position);
        ArtistInfo album = new ArtistInfo();
        album.title = this.cursor.getString(0);
        return album;
    }

    @Override
    public Cursor queryCursor(String query) {
        // The query text passed in is not used, so every call returns the same full grouped list.
        return PlayerDatabase.getInstance().database.rawQuery("SELECT playlist, count(playlist) FROM dropbox_playlist GROUP BY playlist HAVING playlist != ? COLLATE NOCASE", new String[]{"Current"});
    }

    @Override
    protected int getTrackCount(ArtistInfo item, int position){
        int count = this.cursor.getInt(1);
        // A playlist with 5 rows shows 4 tracks, while a count of 0 stays 0 rather than going
        // negative.
        int useCount = count > 0 ? count - 1 : 0;
        return useCount;
    }
}
