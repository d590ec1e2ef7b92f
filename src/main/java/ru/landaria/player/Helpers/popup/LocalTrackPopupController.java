/*
 * Handles the popup for a single track stored on the phone: deleting the file, removing it from
 * the current list's store, adding it to a playlist, editing tags, and setting it as a ringtone.
 * Delete and tag editing first pass ensureAudioFolderSelected with codes 371 and 372; when that
 * defers, onActivityResult resumes the action. Several actions are refused while
 * WorkerThread.running is set. TagsDialog and SureDialog report back through callbacks that the
 * constructor reattaches.
 */
package ru.landaria.player.Helpers.popup;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.PopupMenu;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Dialogs.AudioActionListener;
import ru.landaria.player.Dialogs.ChooserResult;
import ru.landaria.player.Dialogs.FoldersChooserDialog;
import ru.landaria.player.Dialogs.ItemIndexListener;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Dialogs.TagsDialog;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.Fragments.local.AbsTracksLocalFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

public class LocalTrackPopupController extends TrackPopupController implements AudioActionListener, ActivityResultListener {

    public LocalTrackPopupController(BaseFragment fragment, TrackSource audioList, boolean isOwnList, AbsStateData data) {
        super(fragment, audioList, isOwnList, data);
        // Dialogs still in the fragment manager under the "TagsDialog" and "SureDialog" tags, the
        // tags that showTags and confirmDelete use, get this controller's callbacks again. A
        // pending tag edit or delete confirmation then reaches this instance.
        FragmentManager fragmentManager = fragment.getFragmentManager();
        if (fragmentManager != null) {
            TagsDialog tagsDialog = (TagsDialog) fragmentManager.findFragmentByTag("TagsDialog");
            if (tagsDialog != null) {
                tagsDialog.setCallback(this);
            }
            SureDialog sure = (SureDialog) fragmentManager.findFragmentByTag("SureDialog");
            if (sure != null) {
                sure.setCallback(createActionListener());
            }
        }
    }

    /**
     * Each confirmation from a SureDialog wired here deletes the file at the index the dialog
     * carries.
     */
    private ItemIndexListener createActionListener() {
        return new ItemIndexListener() {

            @Override
            public void onConfirm(int index) {
                deleteTrack(index);
            }
        };
    }

    @Override
    protected void inflateMenu(PopupMenu popup, int itemIndex) {
        super.inflateMenu(popup, itemIndex);
        popup.inflate(R.menu.action_local_track);
        // The playlist-only items appear only when the list is editable and its section is a
        // playlist.
        if (isEditable() && data.list == ItemList.Playlist) {
            popup.inflate(R.menu.action_local_track_playlist);
        }
    }

    protected void addToPlaylist(final int audioIndex) {
        // While a worker is running the action is refused with a wait toast; the list holds just
        // this one track.
        if (WorkerThread.running) {
            ToastUtils.showWaitMessage();
            return;
        }
        ArrayList list = new ArrayList();
        list.add(audioList.getAudio(audioIndex));
        AbsTracksLocalFragment.showAddToPlaylistDialog(list, data, getFragmentManager());
    }

    /**
     * The file is deleted first. Then, in one transaction, its rows go from every playlist table,
     * from alltracks and from the parent folder's entry, matched by path. removeAt comes last
     * because the track and its path are read from itemIndex at the top.
     */
    final void deleteTrack(final int itemIndex) {
        final Audio nowPlaying = audioList.getAudio(itemIndex);
        final String path = nowPlaying.getPath();
        NeoFile.fromPath(path).delete();

        PlaylistDatabase db = PlaylistDatabase.getInstance();
        db.database.beginTransactionNonExclusive();
        final String[] playlistsNames = db.getPlaylistNames();
        for (final String name : playlistsNames) {
            // By path: removeTrack takes a playlist's own row id, and this row's id is alltracks'.
            db.database.delete(PlaylistDatabase.toTableName(name), "_data = ?", new String[]{path});
        }
        db.database.delete("alltracks", "_data = ?", new String[]{path});
        db.removeFolder(TrackFiles.parentPath(path));
        db.database.setTransactionSuccessful();
        db.database.endTransaction();

        // The player cache and the MediaStore entry are cleared outside the playlist transaction.
        PlayerDatabase.getInstance().deleteCachedByPath(path);
        AbsTracksLocalFragment.deleteFromMediaStore(fragment.getMainActivity(), path);

        audioList.removeAt(itemIndex);
    }


    protected void confirmDelete(final int index) {
        if (WorkerThread.running) {
            ToastUtils.showShortRes(R.string.please_wait);
            return;
        }

        // The deleteFileNoAsk preference, false by default, skips the dialog. The dialog gets the
        // index and hands it back to onConfirm.
        if (App.getPreferences().getBoolean("deleteFileNoAsk", false)) {
            deleteTrack(index);
        } else {
            SureDialog sure = SureDialog.newInstance("deleteFileNoAsk", ResourceUtils.getString2(R.string.delete), index);
            sure.setCallback(createActionListener());
            sure.show(fragment.getFragmentManager(), "SureDialog");
        }
    }

    @Override
    public void onAudioChanged(final int intIndex, Audio nowPlaying) {
        audioList.setAudio(intIndex, nowPlaying);
        fragment.getMainActivity().onAudioChanged();
    }

    protected void showTags(int index) {
        final Audio m = audioList.getAudio(index);
        // A path that fails isValidTags gets an error toast instead of the tag dialog.
        if (MainActivity.isValidTags(m.getPath())) {
            TagsDialog tagsDialog = TagsDialog.newInstance(m, index);
            tagsDialog.setCallback(this);
            tagsDialog.show(getFragmentManager(), "TagsDialog");
        } else {
            ToastUtils.showShort(ResourceUtils.getString2(R.string.error) + ": Invalid file");
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        final boolean resultCodeOk = resultCode == Activity.RESULT_OK;

        AppLog.logInfo("neofile: onActivityResult PopupLocalListController resultCodeOk = " + resultCodeOk + " isSdcardPermissionRequest = " + isSdcardRequest(requestCode));
        // True only for an OK result with code 371 or 372, even if buildChooserResult returns null
        // and no action runs.
        boolean onActivityResult = resultCodeOk && isSdcardRequest(requestCode);
        if (onActivityResult) {
            final ChooserResult sureResult = FoldersChooserDialog.buildChooserResult(dataIntent, fragment);
            AppLog.logInfo("neofile: sureResult = " + sureResult);
            if (sureResult != null) {
                onRequestResult(sureResult.itemIndex, requestCode);
            }
        }
        return onActivityResult;
    }

    private boolean isSdcardRequest(int requestCode) {
        return requestCode == 371 || requestCode == 372;
    }

    protected void onRequestResult(int i, int requestCode) {
        if (requestCode == 372) {
            showTags(i);
        } else if (requestCode == 371) {
            confirmDelete(i);
        }
    }

    /**
     * Passes data.title to removeTrack and drops the row from the shown list. Unlike
     * itemDeleteFile, the file on disk is not touched.
     */
    private void removeFromStore(int i) {
        if (WorkerThread.running) {
            ToastUtils.showShortRes(R.string.please_wait);
            return;
        }
        final Audio nowPlaying = audioList.getAudio(i);
        PlaylistDatabase.getInstance().removeTrack(nowPlaying, data.title);
        audioList.removeAt(i);
    }

    @Override
    public boolean onMenuItemSelected(int itemId, int index) {
        switch (itemId) {
            case R.id.itemDeleteFile:
                // A false return from ensureAudioFolderSelected defers the action to
                // onActivityResult with the same code.
                if (AbsTracksLocalFragment.ensureAudioFolderSelected(audioList.getAudio(index), 371, fragment, index)) {
                    confirmDelete(index);
                }
                break;
            case R.id.itemDeleteTrack:
                removeFromStore(index);
                break;
            case R.id.itemToPlaylist:
                addToPlaylist(index);
                break;
            case R.id.itemInfo:
                if (AbsTracksLocalFragment.ensureAudioFolderSelected(audioList.getAudio(index), 372, fragment, index)) {
                    showTags(index);
                }
                break;
            case R.id.itemSetAsRingtone:
                fragment.getMainActivity().setAsRingtone(audioList.getAudio(index));
                break;
            default:
                // Any other id is left to the base track menu.
                return super.onMenuItemSelected(itemId, index);

        }

        return true;
    }
}
