/*
 * Lists the distinct values of the composer column in alltracks, grouped without regard to case,
 * as the genre list, and loads the tracks for one value when it is opened. The static helpers
 * build the grouped cursor, optionally with per-group counts, and the track list in the stored
 * genre sort order. Everything else, including tap handling, comes from the base class.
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
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.R;

public class GenresFragment extends AbsAlbumArtistFragment
{
    public static ArrayList loadGenres(String genre)
    {
        SharedPreferences preferences = App.getPreferences();
        // The composer column is matched without regard to case, so the value passed in is a
        // composer value.
        Cursor cursor = PlaylistDatabase.getInstance().database.query("alltracks", PlaylistDatabase.trackColumns, "composer COLLATE NOCASE = ? ", new String[] { genre }, null, null, getSortOrder(preferences, ItemList.Genre));
        // The sortGenre_check preference goes to Audio.fromCursor. The cursor is closed once the
        // list is built.
        ArrayList tracks = Audio.fromCursor(cursor, preferences.getBoolean("sortGenre_check", false));
        cursor.close();
        return tracks;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        super.onItemClick(parent, view, position, id);
    }

    public static Cursor queryGenres(String filter, String projection)
    {
        // Rows are grouped by lowercased composer, and only groups whose composer contains the
        // filter are kept. An empty filter keeps every group.
        Cursor c = PlaylistDatabase.getInstance().database.rawQuery("SELECT " + projection + " FROM alltracks GROUP BY lower(composer) HAVING composer LIKE ? ORDER BY composer COLLATE NOCASE ASC", new String[]{"%" + filter + "%"});
        return c;
    }

    public static Cursor queryGenreCounts(String filter)
    {
        // The second column counts the tracks in each case-folded composer group.
        return queryGenres(filter, "composer, count(lower(composer))");
    }

    @Override
    protected ArrayList loadTracks(String filter)
    {
        return loadGenres(filter);
    }

    @Override
    protected ItemList getItemList() {
        return ItemList.Genre;
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.genres);
    }

    @Override
    protected int getListId() {
        return R.attr.menu_ic_genre;
    }

    @Override
    protected void initAdapter() {
        this.listSource = new GenreListAdapter(getActivity(), createDotsMenu(), this.listView);
    }
}
