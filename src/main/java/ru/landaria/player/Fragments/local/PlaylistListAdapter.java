package ru.landaria.player.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.widget.ListView;

import ru.landaria.player.Fragments.ArtistInfo;
import ru.landaria.player.Fragments.ArtistListAdapter;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.R;

/**
 * The rows of PlaylistFragment: "recently added" first, then the playlists matching the search.
 * trackCount holds the row's type: 1 a playlist of the database, 2 a playlist file (its path in
 * subtitle), 0 the recently added list.
 */
class PlaylistListAdapter extends ArtistListAdapter {

    public PlaylistListAdapter(Context context, ContextMenuHelper helper, ListView listView) {
        super(context, helper, listView);
    }

    @Override
    public Cursor queryCursor(String query) {
        MatrixCursor recent = new MatrixCursor(new String[]{"playlist", "parent", "type"});
        recent.addRow(new Object[]{context.getString(R.string.recently_added), null, 0});
        return new MergeCursor(new Cursor[]{recent, PlaylistFragment.queryPlaylists(query)});
    }

    @Override
    public ArtistInfo getItemAt(int position) {
        cursor.moveToPosition(position);
        ArtistInfo info = new ArtistInfo();
        info.title = cursor.getString(0);
        info.subtitle = cursor.getString(1);
        info.trackCount = cursor.getInt(2);
        return info;
    }

    /** The number of tracks of a database playlist; the other rows show none. */
    @Override
    protected int getTrackCount(ArtistInfo item, int position) {
        if (item.trackCount != 1)
            return -1;
        return (int) DatabaseUtils.queryNumEntries(settings.database, PlaylistDatabase.toTableName(item.title));
    }
}
