/*
 * Handles the popup for items in a playlist list: rename or create through the inherited edit
 * dialog, and delete after a confirmation. Name checks and the actual changes are passed on to the
 * AbsPlaylistFragment. With removable set, the item at index 0 keeps neither the delete nor the
 * edit entry.
 */
package ru.landaria.player.Helpers.popup;

import android.view.Menu;
import android.widget.PopupMenu;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Dialogs.ItemIndexListener;
import ru.landaria.player.Fragments.AbsPlaylistFragment;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class PlaylistPopupController extends DialogFragmentHelper {
    private final boolean removable;

    public PlaylistPopupController(BaseFragment fragment, ItemList playlists, TrackDataSource dataSource, boolean removable) {
        super(fragment, playlists, dataSource);
        this.removable = removable;
    }

    @Override
    public void onSelected(String name) {
        // fileToRename and the chosen name go to createPlaylist. The fragment's nameExists decides
        // which names are refused.
        getFragment().createPlaylist(fileToRename, name);
    }

    protected AbsPlaylistFragment getFragment() {
        return (AbsPlaylistFragment) fragment;
    }

    @Override
    public boolean nameExists(String name) {
        return getFragment().nameExists(name);
    }

    protected void removeItem(int index) {
        getFragment().removeItem(index);
    }

    @Override
    protected ItemIndexListener findDialog(final String name) {
        return new ItemIndexListener() {
            @Override
            public void onConfirm(int index) {
                // The name must match the "deletePlaylstNoAsk" string passed to showSureDialog
                // exactly; any other name does nothing.
                if (name.equals("deletePlaylstNoAsk")) {
                    removeItem(index);
                }
            }
        };
    }

    @Override
    protected boolean handleMenuItem(int menuItemId, final int index) {
        if (super.handleMenuItem(menuItemId, index))
            return true;
        switch (menuItemId) {
            case R.id.itemEditAlbum:
                // The id passed comes from getCurrentPlaylistId, not from the item at index.
                this.showEditDialog(2, null, getFragment().getItemAt(index).title, Integer.valueOf(getFragment().getCurrentPlaylistId()));
                break;
            case R.id.itemDeleteList:
                showSureDialog(index, "deletePlaylstNoAsk", ResourceUtils.getString2(R.string.delete_playlist));
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void inflateMenu(PopupMenu popup, int itemIndex) {
        super.inflateMenu(popup, itemIndex);
        popup.inflate(R.menu.action_local_playlist);
    }

    @Override
    protected void populateMenu(Menu pop, int index) {
        super.populateMenu(pop, index);
        // Only index 0 is stripped, and only when removable is set; every other index keeps both
        // items.
        if (removable && index == 0) {
            pop.removeItem(R.id.itemDeleteList);
            pop.removeItem(R.id.itemEditAlbum);
        }
    }
}
