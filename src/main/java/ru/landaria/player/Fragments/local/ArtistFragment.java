/*
 * Lists the artists found in the alltracks table, grouped without regard to case, and narrows the
 * list by the filter text. Tapping an artist checks whether they have at least two known albums.
 * If so, it opens AlbumFragment for that artist. If not, it goes straight to a tracks screen of
 * that artist's songs. The static helpers build the grouped artist cursor and load an artist's
 * tracks in the stored sort order.
 */
package ru.landaria.player.Fragments.local;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.R;
import ru.landaria.player.adapters.CursorListAdapter;

public class ArtistFragment extends AbsAlbumArtistFragment
{
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The adapter returns the artist name at the tapped position.
        String artist = (String)((CursorListAdapter)this.listSource).getItem(position);
        replaceFragment(hasMultipleAlbums(artist) ? AlbumFragment.newInstance(artist)
                : TracksLocalFragment.newInstance(new PhoneStateData(ItemList.Artist, null, artist, null, null)), false);
    }

    public static ArrayList loadArtists(String artist)
    {
        SharedPreferences preferences = App.getPreferences();
        // The artist is matched without regard to case, in the sort order stored for artists.
        Cursor cursor = PlaylistDatabase.getInstance().database.query("alltracks", PlaylistDatabase.trackColumns, "artist COLLATE NOCASE = ?", new String[]{artist}, null, null, getSortOrder(preferences, ItemList.Artist));
        // The sortArtist_check preference is handed to Audio.fromCursor with the rows.
        ArrayList tracks = Audio.fromCursor(cursor, preferences.getBoolean("sortArtist_check", false));
        cursor.close();
        return tracks;
    }

    public static Cursor queryArtists(String projection, String filter)
    {
        // Each row is one case-folded artist whose name contains the filter anywhere.
        Cursor c = PlaylistDatabase.getInstance().database.rawQuery("select " + projection + " from alltracks group by lower(artist) having artist LIKE ? ORDER BY artist COLLATE NOCASE ASC", new String[]{"%" + filter + "%"});
        return c;
    }

    public static Cursor queryArtistCounts(String filter)
    {
        // The second column counts the tracks in each artist group.
        return queryArtists("artist, count(lower(artist))", filter);
    }

    @Override
    protected String getTitle()
    {
        return this.getResources().getString(R.string.artists);
    }

    @Override
    protected int getListId()
    {
        return R.attr.menu_ic_artist;
    }

    @Override
    protected void initAdapter()
    {
        this.listSource = new ArtistListAdapter(this.getActivity(), this.createDotsMenu(), this.listView);
    }

    @Override
    protected ArrayList loadTracks(String filter)
    {
        return loadArtists(filter);
    }

    @Override
    protected ItemList getItemList()
    {
        return ItemList.Artist;
    }

    private static boolean hasMultipleAlbums(String artist)
    {
        boolean count = true;
        // LIMIT 2 is enough to tell one album from several. The "<unknown>" bucket is left out,
        // and names differing only in case are merged. For example, albums "A", "a" and
        // "<unknown>" give one row, so the method returns false.
        Cursor albums = PlaylistDatabase.getInstance().database.rawQuery("SELECT album FROM alltracks WHERE artist = ? COLLATE NOCASE AND album != ? GROUP BY lower(album) LIMIT 2", new String[]{artist, "<unknown>"});
        String currentAlbum;
        // The result is decided only by the row count, 0, 1 or 2. The loop below only logs each
        // album name.
        if (albums.getCount() <= 1)
            count = false;
        if (albums.moveToFirst())
        do {
            currentAlbum = albums.getString(0);
            AppLog.logInfo("count of albums in artist = " + albums.getCount() + " currentAlbum = " + currentAlbum);
        } while (albums.moveToNext());
        else {
            AppLog.logInfo("count = " + albums.getCount());
        }
        albums.close();
        return count;
    }
}
