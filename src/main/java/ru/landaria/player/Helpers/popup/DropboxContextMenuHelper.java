/*
 * Context menu for tracks in Dropbox lists. populateMenu offers add-to-playlist, list-specific
 * delete actions when the list is editable, and either cache removal or download depending on
 * whether the track is cached, then adds the base controller's items. onMenuItemSelected handles
 * those ids and passes the rest to the base class. Each track is treated as an AudioDropBox, whose
 * Dropbox path keys the cached local file in PlayerDatabase, and both cache deletion and downloads
 * skip their confirmation dialogs when the matching no-ask preference is set.
 */
package ru.landaria.player.Helpers.popup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Dialogs.DeleteCacheDialog;
import ru.landaria.player.Dialogs.PreDownloadDialog;
import ru.landaria.player.Dialogs.ToDropBoxPlaylistDialog;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.R;
import ru.landaria.player.Services.DownloadingService;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

public class DropboxContextMenuHelper extends TrackPopupController {
    public DropboxContextMenuHelper(BaseFragment baseFragment, TrackSource trackSource, boolean editable, AbsStateData absStateData) {
        super(baseFragment, trackSource, editable, absStateData);
    }

    @Override
    public boolean onMenuItemSelected(int id, int position) {
        // The track is looked up before the switch, so position must be valid for every id,
        // including ids passed to super.
        Audio audio = this.audioList.getAudio(position);
        switch (id) {
            case R.id.itemDeleteCache:
                deleteCache(position, audio);
                break;
            case R.id.itemToPlaylist:
                ToDropBoxPlaylistDialog.newInstance(listOf((Object) audio)).show(getFragmentManager(), "ToDropBoxPlaylistDialog");
                break;
            case R.id.itemDeleteTrack:
                // The database row is removed first, then the item at position is dropped from the
                // shown list, keeping the two in step.
                PlayerDatabase.getInstance().removeFromDropboxPlaylist(this.data.title, listOf((Object) audio));
                this.audioList.removeAt(position);
                break;
            case R.id.itemDownload:
                download(audio);
                break;
            default:
                // Ids not handled here, including itemDeleteFromBox, go to the base controller.
                return super.onMenuItemSelected(id, position);
        }
        return true;
    }

    @Override
    protected void populateMenu(Menu menu, int position) {
        Audio audio = this.audioList.getAudio(position);
        menu.add(0, R.id.itemToPlaylist, 0, R.string.add_to_playlist);
        // Deletion is offered only in editable lists, and the action depends on the list type:
        // playlist entries get delete_track and folder entries get delete.
        if (isEditable()) {
            if (this.data.list == ItemList.DropboxPlaylist) {
                menu.add(0, R.id.itemDeleteTrack, 0, R.string.delete_track);
            }
            if (this.data.list == ItemList.DropboxFolders) {
                menu.add(0, R.id.itemDeleteFromBox, 0, R.string.delete);
            }
        }
        // Cached tracks get a cache removal action and all others get a download action, never
        // both.
        if (PlayerDatabase.getInstance().isDropboxCached(audio)) {
            menu.add(0, R.id.itemDeleteCache, 0, R.string.delete_cache);
        } else {
            menu.add(0, R.id.itemDownload, 0, R.string.download);
        }
        // The base controller's items are added after these.
        super.populateMenu(menu, position);
    }

    public void deleteCache(int position, Audio audio) {
        PlayerDatabase db = PlayerDatabase.getInstance();
        // The audio must be an AudioDropBox, or the cast throws ClassCastException.
        String localUrl = db.getDropboxLocalUrl(((AudioDropBox) audio).getDropboxPath());
        if (localUrl != null) {
            NeoFile file = NeoFile.fromPath(localUrl);
            if (file.exists()) {
                // With cache_no_ask set, the file is deleted right away; otherwise
                // DeleteCacheDialog asks first.
                if (App.getPreferences().getBoolean("cache_no_ask", false)) {
                    if (file.delete()) {
                        // The stored local URL is cleared only after the file is actually deleted,
                        // so a failed delete keeps the track marked as cached.
                        db.clearDropboxLocalUrl(localUrl);
                        // The alltracks row for the file is removed only while WorkerThread is not
                        // running.
                        if (!WorkerThread.running) {
                            PlaylistDatabase.getInstance().database.delete("alltracks", "_data = ?", new String[]{localUrl});
                        }
                        this.fragment.getMainActivity().refreshLists();
                    } else {
                        ToastUtils.showShortRes(R.string.error);
                    }
                } else {
                    DeleteCacheDialog.newInstance(localUrl, ListSection.DROPBOX, audio, !isOwnList, position).show(getFragmentManager(), "DeleteCacheDialog");
                }
                return;
            }
        }
        // Reached when no local URL is stored or its file no longer exists. The mapping is cleared
        // and the list refreshed, so the track shows as not cached.
        db.clearDropboxLocalUrl(localUrl);
        this.audioList.refresh();
    }

    public void download(Audio audio) {
        String dropboxPath = ((AudioDropBox) audio).getDropboxPath();
        // A stored local URL means the track is already downloaded, so only a toast is shown.
        if (PlayerDatabase.getInstance().getDropboxLocalUrl(dropboxPath) != null) {
            ToastUtils.showShort(ResourceUtils.getString2(R.string.error_track_already_downloaded));
            return;
        }
        SharedPreferences pref = App.getPreferences();
        // With no_ask_pre_download set, the download starts at once; otherwise PreDownloadDialog
        // asks first.
        if (pref.getBoolean("no_ask_pre_download", false)) {
            String filename = TrackFiles.fileNameOf(dropboxPath);
            boolean noExtImg = pref.getBoolean("download_no_ext", false);
            // The target is the cache file for the Dropbox path, and the download_no_ext
            // preference is passed on inside DownloadData.
            String pathFull = TrackFiles.resolveCacheFile(dropboxPath, false);
            Context c = this.fragment.getActivity();
            Intent intent = new Intent(c, DownloadingService.class);
            intent.setAction("act_download_one");
            // DownloadData carries the list's ordinal and title along with the track, the target
            // path and the file name.
            intent.putExtra("download", new DownloadData(audio, pathFull, filename, this.data.list.ordinal(), this.data.getTitle(), noExtImg));
            c.startService(intent);
            return;
        }
        PreDownloadDialog.newInstance(audio, 2).show(getFragmentManager(), "PreDownloadDialog");
    }
}
