/*
 * Lists Dropbox playlists stored in PlayerDatabase, using the shared playlist fragment for display
 * and actions. Each position-based callback first maps the adapter position to a playlist title,
 * then reads, deletes or describes that playlist by its title. Opening a playlist replaces this
 * fragment with DropboxSavedFragment for a DropboxPlaylist state. Creating and renaming go
 * straight to the database, and after refresh or creation the list is re-filtered with the current
 * search text.
 */
package ru.landaria.player.Fragments.Dropbox;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Fragments.AbsPlaylistFragment;
import ru.landaria.player.Fragments.ArtistInfo;
import ru.landaria.player.Fragments.ArtistListAdapter;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.Helpers.popup.PlaylistPopupController;

public class DropboxPlaylistFragment extends AbsPlaylistFragment {



    public ContextMenuHelper createPlaylistHelper() {
        return new PlaylistPopupController(this, ItemList.DropboxPlaylist,
                this, false);
    }


    @Override
    public boolean nameExists(String name) {
        return PlayerDatabase.getInstance().hasDropboxPlaylist(name);
    }

    @Override
    public void onRefreshStarted(View view) {
        // The refresh indicator is switched on and off around a synchronous re-filter of the
        // playlist list.
        refreshActivity(true);
        playlistAdapter.applyFilter(getSearchText());
        refreshActivity(false);
    }

    @Override
    public void onSelected(String name) {
        // The list is re-filtered after the insert so that the new playlist appears.
        PlayerDatabase.getInstance().addDropboxPlaylist(name);
        playlistAdapter.applyFilter(getSearchText());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ArtistInfo item = (ArtistInfo)playlistAdapter.getItem(position);
        // The opened view is identified only by the playlist title.
        replaceFragment(DropboxSavedFragment.newInstance(new DropboxStateData(ItemList.DropboxPlaylist,item.title,null)),false);
    }

    @Override
    public void removeItem(int position) {
        PlayerDatabase.getInstance().deleteDropboxPlaylist(playlistAdapter.getItemAt(position).title);
    }

    @Override
    public ArrayList getTracks(int position) {
        String title = playlistAdapter.getItemAt(position).title;
        return PlayerDatabase.getInstance().getDropboxPlaylistAudios(title);
    }

    @Override
    public AbsStateData getState(int position) {
        String title = playlistAdapter.getItemAt(position).title;
        return new DropboxStateData(ItemList.DropboxPlaylist,title,null);
    }


    @Override
    protected ArtistListAdapter createAdapter() {
        return new DropboxPlaylistsAdapter(getActivity(),createPlaylistHelper(),listView);
    }

    @Override
    public int getCurrentPlaylistId() {
        PlayerDatabase pd = PlayerDatabase.getInstance();
        // Returns the number of Dropbox playlists as the id.
        return pd.getDropboxPlaylistCount();
    }

    @Override
    public void createPlaylist(String name, String dir) {
        PlayerDatabase pd = PlayerDatabase.getInstance();
        // Both arguments are passed to renameDropboxPlaylist in the same order.
        pd.renameDropboxPlaylist(name, dir);
    }

}
