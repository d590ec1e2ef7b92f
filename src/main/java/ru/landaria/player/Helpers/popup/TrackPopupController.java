/*
 * Base for one-track popup menus that share the track list, the list's state and an own-list flag,
 * and handles lyrics, sharing, covers and queueing. Unknown ids go on to ContextMenuHelper. create
 * chooses the subclass and throws for any section it does not know.
 */
package ru.landaria.player.Helpers.popup;

import android.view.Menu;
import android.widget.PopupMenu;

import java.util.ArrayList;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Dialogs.CoversDialog;
import ru.landaria.player.Dialogs.LyricsDialog;
import ru.landaria.player.Dialogs.ShareDialog;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

/**
 * Base class for single-track popups. create picks the subclass from the section of data.list.
 */
abstract public class TrackPopupController extends ContextMenuHelper {

    protected final TrackSource audioList;
    public AbsStateData data;
    protected boolean isOwnList;

    public TrackPopupController(BaseFragment fragment1, TrackSource audioList, boolean isOwnList, AbsStateData data) {
        super(fragment1, data.list);
        this.data = data;
        this.audioList = audioList;
        this.isOwnList = isOwnList;
    }

    public static TrackPopupController create(BaseFragment fragment1, TrackSource audioList, boolean isOwnList, AbsStateData data) {
        switch (data.list.section) {
            case VK:
                return new VkAudioPopupMenu(fragment1, audioList, isOwnList, data);
            case DROPBOX:
                return new DropboxContextMenuHelper(fragment1, audioList, isOwnList, data);
            case PHONE:
                return new LocalTrackPopupController(fragment1, audioList, isOwnList, data);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Compares by reference, so the row is removed only if the slot still holds that very object;
     * an equal but different Audio stays.
     */
    protected boolean removeIfSame(int index, Audio old) {
        boolean remove = audioList.getAudio(index) == old;
        if (remove)
            audioList.removeAt(index);
        return remove;
    }

    /**
     * Editing is allowed for the user's own list always, and for other lists only while
     * PlayingService.editingLocked is false.
     */
    protected boolean isEditable() {
        return isOwnList || !PlayingService.editingLocked;
    }

    public void shareTrack(final Audio message, boolean remove) {
        ShareDialog.newInstance(message, remove).show(getFragmentManager(), "ShareDialog");
    }

    @Override
    protected void inflateMenu(PopupMenu popup, int itemIndex) {
        // The parent's items are added only for the user's own list; action_basic is always added.
        if (isOwnList)
            super.inflateMenu(popup, itemIndex);

        popup.inflate(R.menu.action_basic);
    }

    @Override
    protected void populateMenu(Menu pop, int index) {
        super.populateMenu(pop, index);
        // Adds the lyrics item in group 0 with order 0 after the parent's items.
        pop.add(0, R.id.itemGetLyrics, 0, R.string.lyrics);
    }

    /**
     * Wraps one item in a one-element list for playNext and playLater, which take lists.
     */
    public static ArrayList listOf(Object item) {
        ArrayList list = new ArrayList(1);
        list.add(item);
        return list;
    }

    @Override
    public boolean onMenuItemSelected(int itemId, int index) {
        switch (itemId) {
            case R.id.itemGetLyrics:
                LyricsDialog.newInstance(audioList.getAudio(index), index, true).show(getFragmentManager(), "LyricsDialog");
                break;
            case R.id.itemShare:
                shareTrack(audioList.getAudio(index), false);
                break;
            case R.id.itemCover:
                CoversDialog.newInstance(audioList.getAudio(index), index).show(getFragmentManager(), "CoversDialog");
                break;
            case R.id.itemPlayNext:
                fragment.getMainActivity().playNext(listOf(audioList.getAudio(index)));
                break;
            case R.id.itemPlayLater:
                fragment.getMainActivity().playLater(listOf(audioList.getAudio(index)));
                break;
            default:
                return super.onMenuItemSelected(itemId, index);
        }
        return true;
    }
}
