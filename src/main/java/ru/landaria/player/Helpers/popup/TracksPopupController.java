/*
 * Handles popups whose item stands for a group of tracks: play all, play next, play later, or add
 * to a playlist. onMenuItemSelected tries the parent first, then refuses while a worker runs, then
 * calls handleMenuItem, which subclasses can override.
 */
package ru.landaria.player.Helpers.popup;

import android.widget.PopupMenu;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Dialogs.ToPlaylistDialog;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.ToastUtils;

public class TracksPopupController extends ContextMenuHelper {

    protected final TrackDataSource trackSource;

    public TracksPopupController(BaseFragment fragment, ItemList section, TrackDataSource trackSource) {
        super(fragment, section);
        this.trackSource = trackSource;
    }

    protected boolean handleMenuItem(int itemId, final int index) {
        boolean handled = false;
        // The tracks are fetched before the switch; an empty list returns false for every id, so
        // none of these actions runs on an empty group.
        ArrayList tracks = trackSource.getTracks(index);
        if (tracks.size() == 0)
            return false;

        switch (itemId) {
            case R.id.itemPlayAll:
                // Playback of the whole group starts at position 0 with the group's own state.
                fragment.getMainActivity().setPlayingList(tracks, 0, false, trackSource.getState(index), true, true);
                handled = true;
                break;
            case R.id.itemPlayNext:
                fragment.getMainActivity().playNext(tracks);
                handled = true;
                break;
            case R.id.itemPlayLater:
                fragment.getMainActivity().playLater(tracks);
                handled = true;
                break;
            case R.id.itemToPlaylist:
                ToPlaylistDialog playlistDialog = ToPlaylistDialog.newInstance(tracks);
                playlistDialog.show(getFragmentManager(), "ToPlaylistDialog");
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void inflateMenu(PopupMenu popup, int itemIndex) {
        super.inflateMenu(popup, itemIndex);
        popup.inflate(R.menu.action_local);
    }

    @Override
    public final boolean onMenuItemSelected(int itemId, int index) {
        // The parent's items are handled even while a worker runs; only this class's items are
        // blocked by the wait message.
        if (super.onMenuItemSelected(itemId, index)) {

            return true;
        }
        if (WorkerThread.running) {
            ToastUtils.showWaitMessage();
            return false;
        }

        return handleMenuItem(itemId, index);
    }
}
