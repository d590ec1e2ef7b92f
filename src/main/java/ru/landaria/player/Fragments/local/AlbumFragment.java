/*
 * Shows the album list, either every album or only one artist's albums when an artist name is
 * passed in, as a list or a grid chosen from a theme attribute. The static query helpers run SQL
 * on the alltracks table: grouped album names, with counts, for the list, and the tracks of a
 * single album when one is opened. The order in setupGridView matters: the column width is worked
 * out before initAdapter builds the grid adapter that uses it. When an artist is set, a clickable
 * header is added at the top of the list and opens all of that artist's tracks.
 */
package ru.landaria.player.Fragments.local;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class AlbumFragment extends AbsAlbumArtistFragment implements View.OnClickListener
{
    /**
     * Holds up to 1000 entries, because LruCache counts each entry as size 1 by default. It is
     * created in onCreate and emptied in onDestroy.
     */
    LruCache cache;
    /**
     * When null, the fragment lists all albums. Otherwise it lists only this artist's albums, and
     * the title, icon, host fragment and search switch change to match.
     */
    String artist;
    /**
     * A resolved layout resource id. A value of 0 means the theme defines no grid item, so the
     * plain list is used.
     */
    private int gridItemAttr;
    /**
     * A pixel width that setupGridView sets before initAdapter passes it to the grid adapter.
     */
    private int columnWidth;

    public static AlbumFragment newInstance(String artist)
    {
        AlbumFragment fragment = new AlbumFragment();
        Bundle params = new Bundle();
        // A null artist is simply not stored, so onCreate reads back the null default and the
        // fragment shows all albums.
        if (artist != null) {
            params.putString("artist", artist);
        }
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.list_with_controlls;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        artist = getArguments().getString("artist", null);
        // This is recreated on every onCreate, so a new fragment instance never sees a previous
        // one's entries.
        cache = new LruCache(1000);
    }

    public static ArrayList queryTracks(String album)
    {
        SharedPreferences preferences = App.getPreferences();
        // The album is matched without regard to case. The row order comes from the stored sort
        // preference for albums.
        Cursor cursor = PlaylistDatabase.getInstance().database.query("alltracks", PlaylistDatabase.trackColumns, "album COLLATE NOCASE = ?", new String[]{album}, null, null, getSortOrder(preferences, ItemList.Album));
        // The sortAlbum_check preference is passed to Audio.fromCursor along with the rows. The
        // cursor is closed as soon as the list is built.
        ArrayList tracks = Audio.fromCursor(cursor, preferences.getBoolean("sortAlbum_check", false));
        cursor.close();
        return tracks;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        cache.evictAll();
    }

    @Override
    public void onClick(View v)
    {
        // The header click opens the current artist's tracks as a tracks screen of type Artist.
        replaceFragment(TracksLocalFragment.newInstance(new PhoneStateData(ItemList.Artist, null, this.artist, null, this.artist)), false);
    }

    public static Cursor queryAlbums(String filter, String artist, String projection)
    {
        Cursor c;
        AppLog.logInfo("getAlbumCursor artist = " + artist);
        if (artist == null) {
            // Albums are grouped by their lowercased name, so "Abbey Road" and "abbey road" become
            // one row. The filter is wrapped in % signs, so it matches anywhere in the name, and
            // an empty filter matches every album.
            c = PlaylistDatabase.getInstance().database.rawQuery("SELECT " + projection + " FROM alltracks GROUP BY lower(album) HAVING album LIKE ? ORDER BY album COLLATE NOCASE ASC", new String[]{"%" + filter + "%"});
        } else {
            // With an artist set, the artist is matched without regard to case, and the
            // "<unknown>" album bucket is left out of the result.
            c = PlaylistDatabase.getInstance().database.rawQuery("SELECT " + projection + " FROM alltracks WHERE artist = ? COLLATE NOCASE GROUP BY lower(album) HAVING album LIKE ? AND album != ? ORDER BY album COLLATE NOCASE ASC", new String[]{artist, "%" + filter + "%", "<unknown>"});
        }
        return c;
    }

    public static Cursor queryAlbumCounts(String filter, String artist)
    {
        // The second column counts the tracks that fall into each case-folded album group.
        return queryAlbums(filter, artist, "album, count(lower(album))");
    }

    @Override
    protected String getFilterKey()
    {
        return this.artist;
    }

    @Override
    protected void initViews(View root, Bundle savedState)
    {
        this.gridItemAttr = ResourceUtils.resolveAttrResId(R.attr.list_album_grid_item, getActivity());
        // A non-zero resolved attribute means the theme asks for the grid, so the base list setup
        // is skipped.
        if (this.gridItemAttr != 0)
            setupGridView(root);
        else {
            super.initViews(root, savedState);
        }
        if (this.artist != null) {
            // The header is inserted at index 0, so it sits above the list or the grid.
            ViewGroup container = (ViewGroup) root;
            View artistHeader = LayoutInflater.from(getActivity()).inflate(R.layout.include_album_list_item, container, false);
            artistHeader.setOnClickListener(this);
            container.addView(artistHeader, 0);
        }
    }

    @Override
    protected Fragment getHostFragment()
    {
        // Inside an artist's album list, the host is a new ArtistFragment, not the one the base
        // class would give.
        return artist != null ? new ArtistFragment() : super.getHostFragment();
    }

    @Override
    protected boolean isSearchDisabled()
    {
        // Search is always off in the per-artist view, and otherwise follows the base class.
        return artist != null || super.isSearchDisabled();
    }

    @Override
    protected ArrayList loadTracks(String path)
    {
        return queryTracks(path);
    }

    @Override
    protected ItemList getItemList()
    {
        return ItemList.Album;
    }

    @Override
    protected String getTitle()
    {
        return artist == null ? getString(R.string.albums) : artist;
    }

    @Override
    protected int getListId()
    {
        return artist == null ? R.attr.menu_ic_album : R.attr.menu_ic_artist;
    }

    @Override
    protected void initAdapter()
    {
        // The branch must match the one in initViews. The grid adapter also needs columnWidth,
        // which is only set inside setupGridView.
        if (this.gridItemAttr == 0)
            this.listSource = new AlbumListAdapter(this, getActivity(), createDotsMenu(), this.listView);
        else
            this.listSource = new AlbumGridAdapter(this, getActivity(), createDotsMenu(), this.listView, this.gridItemAttr, this.columnWidth);
    }

    // Replaces the list view inside the pull-to-refresh layout with a grid of albums
    private void setupGridView(View root)
    {
        this.pullToRefresh = ((PullToRefreshLayout)root.findViewById(R.id.pullToRefresh));

        this.listView = ((ListView)root.findViewById(android.R.id.list));
        // The ListView is taken out of the layout but kept in the field. Its selector is copied to
        // the grid, and it is still passed to the adapter.
        this.pullToRefresh.removeView(this.listView);
        GridView gridView = new GridView(getActivity());
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        // This is the usable width: the display width minus the left controls margin.
        int width = ResourceUtils.getDisplayWidth(getActivity().getWindowManager()) - getResources().getDimensionPixelSize(R.dimen.controls_left_margin);
        int count = ResourceUtils.getInteger2(R.attr.list_grid_column_count, getActivity());
        // Integer division, for example (1080 − 80) / 3 = 333 px with the remainder dropped. The
        // column-count attribute must resolve to a positive number here.
        this.columnWidth = (width / count);
        gridView.setColumnWidth(this.columnWidth);
        gridView.setNumColumns(count);
        gridView.setSelector(this.listView.getSelector());
        initAdapter();
        gridView.setAdapter(this.listSource);
        // -1 is MATCH_PARENT, so the grid fills the pull-to-refresh layout in both directions.
        this.pullToRefresh.addView(gridView, new FrameLayout.LayoutParams(-1, -1));
        initEmptyView(gridView);
        setTitle(getTitle(), getListId());
    }
}
