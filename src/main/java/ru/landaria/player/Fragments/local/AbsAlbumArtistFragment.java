/*
 * Backs a list of named library groups, such as albums or artists, whose rows come from a
 * CursorListAdapter that the subclass creates in initAdapter. A tap turns the row's name into a
 * PhoneStateData and opens TracksLocalFragment with it. A long press opens the row's dots popup,
 * which reads tracks and state back through getTracks and getState. Search text filters the
 * adapter and sets the empty view's texts. getSortOrder turns a stored sort preference into an SQL
 * ORDER BY clause for a given ItemList.
 */
package ru.landaria.player.Fragments.local;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Helpers.popup.TrackDataSource;
import ru.landaria.player.Helpers.popup.TracksPopupController;
import ru.landaria.player.R;
import ru.landaria.player.Views.ErrorView;
import ru.landaria.player.adapters.CursorListAdapter;

public abstract class AbsAlbumArtistFragment extends AbsLocalFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TrackDataSource {
    /**
     * Hands the long press to the adapter's dots popup, anchored on the row's imageDots view;
     * returning true consumes the event, so no item click follows it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view, int i, long l) {
        ((CursorListAdapter) listSource).onDotsClick(i, view.findViewById(R.id.imageDots));
        return true;
    }

    @Override
    public AbsStateData getState(int position) {
        return createStateData(position);
    }

    @Override
    public ArrayList getTracks(int position) {
        // Reads the row's name from the adapter and passes it to the subclass's loadTracks, so the
        // popup acts on that group's tracks.
        return loadTracks((String) ((CursorListAdapter) listSource).getItem(position));
    }

    @SuppressWarnings("unchecked")
    public ru.landaria.player.Helpers.popup.ContextMenuHelper createDotsMenu() {
        // The fragment is passed both as the host and as the TrackDataSource, so the popup gets
        // its tracks and state from getTracks and getState.
        return new TracksPopupController(this, getItemList(), this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is released after the view is torn down; the null check covers a view whose
        // adapter was never created.
        if (listSource != null) {
            ((CursorListAdapter) listSource).release();
        }
    }

    @Override
    public void onFinished() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.list_with_controlls;
    }

    @SuppressWarnings("unchecked")
    public PhoneStateData createStateData(int position) {
        // Builds the same state that onItemClick builds: the list type, the selected name and the
        // subclass's filter key, with the other fields left null.
        String selected = (String) ((CursorListAdapter) listSource).getItem(position);
        return new PhoneStateData(getItemList(), null, selected, null, getFilterKey());
    }

    /**
     * Works in two steps: the ItemList picks the preference key "sort<Key>_pos" and its default
     * index, then the stored index picks the clause. With nothing stored, Album reads
     * "sortAlbum_pos" with default 6 and gets "track", and Genre defaults to 2 and gets "title
     * COLLATE NOCASE". Unlisted list types read "sort_pos".
     */
    public static String getSortOrder(SharedPreferences settings, ItemList itemList) {
        String sortKey;
        int defaultSort;

        switch (itemList) {
            case Album:
                sortKey = "Album";
                defaultSort = 6;
                break;
            case Artist:
                sortKey = "Artist";
                defaultSort = 0;
                break;
            case PlsFile:
            case Playlist:
            case RecentlyAdded:
                sortKey = "Playlist";
                defaultSort = 0;
                break;
            case Genre:
                sortKey = "Genre";
                defaultSort = 2;
                break;
            case Folders:
                sortKey = "Folder";
                defaultSort = 6;
                break;
            default:
                sortKey = "";
                defaultSort = 2;
                break;
        }

        String sort = null;
        // Index 0, and any value above 6, falls to the default branch. For example, Artist with
        // its default of 0 gets "date_added".
        switch (settings.getInt("sort" + sortKey + "_pos", defaultSort)) {
            case 1:
                sort = "artist, album COLLATE NOCASE";
                break;
            case 2:
                sort = "title COLLATE NOCASE";
                break;
            case 3:
                sort = "album COLLATE NOCASE";
                break;
            case 4:
                sort = "composer COLLATE NOCASE";
                break;
            case 5:
                sort = "parent  COLLATE NOCASE";
                break;
            case 6:
                sort = "track";
                break;
            default:
                // Playlist and RecentlyAdded get null here, so a stored 0 gives them no ordering
                // clause. PlsFile still gets "date_added".
                if (itemList != ItemList.Playlist && itemList != ItemList.RecentlyAdded) {
                    sort = "date_added";
                }
        }

        return sort;
    }

    @Override
    public void setEnabled(boolean state) {
        // The base class picks the loading or list view from the storage state. When the fragment
        // is disabled, the source is released here. Re-running the current search then refilters
        // the adapter and updates the empty view.
        super.setEnabled(state);
        if (!state) {
            releaseSource(listSource);
        }
        onSearchQuery(getSearchText());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // The adapter's item at the tapped position is the group name, which becomes the
        // title-less state that the track list opens with.
        String selected = (String) ((CursorListAdapter) listSource).getItem(i);
        switchFragment(TracksLocalFragment.newInstance(new PhoneStateData(getItemList(), null, selected, null, getFilterKey())));
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        // initAdapter must run before setAdapter, because it is the step that fills listSource.
        // initEmptyView comes last, since it reads the adapter's row count.
        setTitle(getTitle(), getListId());
        listView = (ListView) root.findViewById(android.R.id.list);
        initAdapter();
        listView.setAdapter(listSource);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        initEmptyView(listView);
    }

    protected void initEmptyView(View root) {
        // Creates the empty view over the list with search-style texts. If the adapter already has
        // no rows, the empty state shows at once.
        emptyLayout = new ErrorView(getActivity(), root);
        emptyLayout.setTitle(getString(R.string.nothing_found));
        emptyLayout.setSubtitle(getString(R.string.pull_for_scanning));
        if (((CursorListAdapter) listSource).getDataCount() == 0) {
            showEmptyState();
        }
    }

    @Override
    protected void onSearchQuery(String query) {
        ((CursorListAdapter) listSource).applyFilter(query);
        // After filtering, rows hide the empty view. No rows with an empty query means the library
        // itself has nothing, so the view shows an error with the rescan hint. No rows with a
        // query instead suggests changing the search text.
        if (((CursorListAdapter) listSource).getDataCount() > 0) {
            emptyLayout.hide();
        } else {
            if (TextUtils.isEmpty(query)) {
                emptyLayout.setTitle(getString(R.string.error));
                emptyLayout.setSubtitle(getString(R.string.pull_for_scanning));
            } else {
                emptyLayout.setTitle(getString(R.string.nothing_found));
                emptyLayout.setSubtitle(getString(R.string.try_to_change_searchq));
            }
            showEmptyState();
        }
    }

    protected String getFilterKey() {
        // A null filter key means the opened track list is not narrowed further; subclasses
        // override this to add a key.
        return null;
    }

    @Override
    protected void hideListItems() {
        ((CursorListAdapter) listSource).setHideItems(true);
    }

    @Override
    protected void showListItems() {
        ((CursorListAdapter) listSource).setHideItems(false);
    }

    protected abstract ArrayList loadTracks(String name);

    protected abstract ItemList getItemList();

    protected abstract String getTitle();

    protected abstract int getListId();

    protected abstract void initAdapter();
}
