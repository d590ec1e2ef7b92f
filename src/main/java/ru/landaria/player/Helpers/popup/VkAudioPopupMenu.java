/*
 * Builds and handles the per-track popup menu for VK audio lists. populateMenu picks entries based
 * on whether the logged-in VK account owns the track, which list is shown and whether the track is
 * cached. onMenuItemSelected dispatches the chosen id and hands unknown ids to the base
 * controller. Like and dislike calls run off the main thread, bound to the fragment until its view
 * is destroyed, and report back through toasts. Cache removal and downloading go through
 * PlayerDatabase, a confirmation dialog and DownloadingService.
 */
package ru.landaria.player.Helpers.popup;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import com.trello.rxlifecycle.android.FragmentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.ItemListState;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Dialogs.DeleteCacheDialog;
import ru.landaria.player.Dialogs.ToVkPlaylistDialog;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.R;
import ru.landaria.player.Services.DownloadingService;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import rx.functions.Action1;

public class VkAudioPopupMenu extends TrackPopupController {
    public VkAudioPopupMenu(BaseFragment baseFragment, TrackSource audioList, boolean editable, AbsStateData stateData) {
        super(baseFragment, audioList, editable, stateData);
    }

    @Override
    public boolean onMenuItemSelected(int itemId, int position) {
        // The cast requires every item in this list to be an AudioVk; position is the row the menu
        // was opened on.
        AudioVk audio = (AudioVk) audioList.getAudio(position);
        AppLog.logInfo("popup: onClickMenu = " + itemId + " pos = " + position + " audio = " + audio);
        switch (itemId) {
            case R.id.itemDeleteCache:
                deleteCache(position, audio);
                break;
            case R.id.itemToPlaylist:
                showAddToPlaylistDialog(audio, true);
                break;
            case R.id.itemLike:
                // likeAudios takes a list, so the single track is wrapped in one.
                likeAudios(listOf(audio), fragment);
                break;
            case R.id.itemToPlaylistFast:
                showAddToPlaylistDialog(audio, false);
                break;
            case R.id.itemDownload:
                downloadAudio(audio);
                break;
            case R.id.itemDislike:
                dislikeAudio(position, audio);
                break;
            default:
                return super.onMenuItemSelected(itemId, position);
        }
        return true;
    }

    @Override
    protected void populateMenu(Menu menu, int position) {
        Audio audio = audioList.getAudio(position);
        // Owned tracks can be disliked (deleted from the account) and moved to a playlist; other
        // users' tracks can only be liked or copied to a playlist.
        if (isOwnedByCurrentUser(audio)) {
            menu.add(0, R.id.itemDislike, 0, R.string.dislike);
            // The move entry is hidden only while editing the MyPlaylistsVk list.
            if (!isEditable() || data.list != ItemList.MyPlaylistsVk) {
                menu.add(0, R.id.itemToPlaylist, 0, R.string.add_to_playlist);
            }
        } else {
            menu.add(0, R.id.itemLike, 0, R.string.like);
            menu.add(0, R.id.itemToPlaylistFast, 0, R.string.add_to_playlist);
        }
        // Exactly one cache entry is shown: delete when a cached copy is recorded, otherwise
        // download. Base entries are appended after these.
        if (PlayerDatabase.getInstance().isCached(audio)) {
            menu.add(0, R.id.itemDeleteCache, 0, R.string.delete_cache);
        } else {
            menu.add(0, R.id.itemDownload, 0, R.string.cache);
        }
        super.populateMenu(menu, position);
    }

    public static boolean isOwnedByCurrentUser(Audio audio) {
        // Compares the track's owner id with the logged-in user id. A successful like rewrites the
        // owner id to the user's, so that track then gets the owned menu.
        return VkAccount.getInstance().userId == ((AudioVk)audio).getOwnerId();
    }

    private static Action1 createErrorHandler() {
        return new ErrorToastAction();
    }

    /**
     * The flag goes to ToVkPlaylistDialog as remove-from-current-playlist: true for owned tracks
     * (a move), false for others (a copy).
     */
    protected void showAddToPlaylistDialog(Audio audio, boolean needRemoveFromCurrentPlaylist) {
        AppLog.logInfo("popup: moveToAudioAlbum call! audio = " + audio + " fromMy = " + needRemoveFromCurrentPlaylist);
        ArrayList audios = new ArrayList();
        audios.add(audio);
        ToVkPlaylistDialog.newInstance(audios, needRemoveFromCurrentPlaylist).show(getFragmentManager(), "ToVkPlaylistDialog");
    }

    public static void likeAudios(ArrayList audios, BaseFragment hostFragment) {
        // The request runs in the background, and the subscription lasts only until the host
        // fragment's view is destroyed, so no toast arrives after that. Success and failure are
        // both reported as toasts.
        BackgroundRunner.runInBackgroundBound(new LikeRequest(audios), hostFragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new LikeResultAction(), createErrorHandler());
    }

    protected void dislikeAudio(int selectedIndex, AudioVk audio) {
        // The row index and audio are captured now, and the result action passes both to
        // removeIfSame once the server answers.
        BackgroundRunner.runInBackgroundBound(new DislikeRequest(this, audio), fragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new DislikeResultAction(this, selectedIndex, audio), createErrorHandler());
    }

    protected void deleteCache(int pos, Audio audio) {
        String path = PlayerDatabase.getInstance().getCachedPath(audio);
        // A missing cache record means the row is stale, so the list is refreshed after the error
        // toast.
        if (path == null) {
            ToastUtils.showShortRes(R.string.error);
            audioList.refresh();
            return;
        }
        NeoFile file = NeoFile.fromPath(path);
        if (file.exists()) {
            // With the cache_no_ask preference set, the file is deleted without confirmation;
            // otherwise DeleteCacheDialog receives the path, section, audio and row position to
            // confirm.
            if (App.getPreferences().getBoolean("cache_no_ask", false)) {
                if (file.delete()) {
                    removeFromCache(pos, file, audio);
                } else {
                    ToastUtils.showShortRes(R.string.error);
                }
            } else {
                DeleteCacheDialog.newInstance(path, ListSection.VK, audio, !isOwnList, pos).show(getFragmentManager(), "DeleteCacheDialog");
            }
        } else {
            // A file already gone from disk still leaves database records, so these are cleared
            // without asking.
            removeFromCache(pos, file, audio);
        }
    }

    private void removeFromCache(int pos, NeoFile file, Audio audio) {
        PlayerDatabase.getInstance().deleteCachedByPath(file.getPath());
        // The alltracks row for this path is left alone while WorkerThread is running.
        if (!WorkerThread.running) {
            PlaylistDatabase.getInstance().database.delete("alltracks", "_data = ?", new String[]{file.getPath()});
        }
        fragment.getMainActivity().refreshLists();
        // The row is dropped from the shown list only for editable saved-VK lists; elsewhere the
        // track stays listed as uncached.
        if (data.list.isSavedVk() && isEditable()) {
            removeIfSame(pos, audio);
        }
    }

    public static ItemListState resolveState(AbsStateData data, boolean needUseCurrentData) {
        // Returns an AllTracks state with a null title when the current list should not be used;
        // otherwise it returns the current state.
        return !needUseCurrentData ? new ItemListState(ItemList.AllTracks, null) : data;
    }

    private void downloadAudio(Audio audio) {
        if (PlayerDatabase.getInstance().isCached(audio)) {
            ToastUtils.showShort(ResourceUtils.getString2(R.string.error_track_already_downloaded));
        } else {
            Context context = fragment.getActivity();
            Intent intent = new Intent(context, DownloadingService.class);
            intent.setAction("act_download_one");
            // Editable lists file the download under the current list's ordinal and title; all
            // others go under AllTracks with a null title.
            ItemListState resolvedState = resolveState(data, isEditable());
            intent.putExtra("download", new DownloadData(audio, true, resolvedState.list.ordinal(), resolvedState.getTitle()));
            context.startService(intent);
        }
    }

    static final class ErrorToastAction implements Action1<Throwable>
    {
        @Override
        public void call(Throwable error)
        {
            showError(error);
        }

        public void showError(Throwable error)
        {
            ToastUtils.showShort(ErrorMessages.getErrorMessage(error));
        }
    }

    static final class LikeResultAction implements Action1<Boolean>
    {
        @Override
        public void call(Boolean result)
        {
            showResult(result);
        }

        public void showResult(Boolean result)
        {
            // A null result counts as failure.
            if(result != null && result.booleanValue())
            {
                ToastUtils.showShortRes(R.string.successfully);
            } else
            {
                ToastUtils.showShortRes(R.string.error_unknown);
            }
        }
    }

    static final class LikeRequest implements java.util.concurrent.Callable
    {
        final ArrayList audios;

        LikeRequest(ArrayList audios)
        {
            this.audios = audios;
        }

        @Override
        public Object call()
            throws IOException, JSONException
        {
            return addAudiosToLibrary();
        }

        public Boolean addAudiosToLibrary()
            throws IOException, JSONException
        {
            // added is overwritten on each pass, so the returned flag reflects only the last
            // track; an empty list returns false.
            boolean added = false;
            Iterator iterator = audios.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                AudioVk audio = (AudioVk)iterator.next();
                long newId = VkApi.getInstance().addAudio(audio.getAudioId(), audio.getOwnerId());
                // A positive id is the user's new copy on VK, and the local object is repointed to
                // that copy and owner.
                added = newId > 0L;
                if(added)
                {
                    audio.setOwnerId(VkAccount.getInstance().userId);
                    audio.setAudioId(newId);
                }
            } while(true);
            return added;
        }
    }

    static class DislikeResultAction implements Action1<Boolean>
    {
        final VkAudioPopupMenu owner;
        final int position; 
        final AudioVk audio;

        DislikeResultAction(VkAudioPopupMenu owner, int position, AudioVk audio)
        {
            this.owner = owner;
            this.position = position;
            this.audio = audio;
        }

        @Override
        public void call(Boolean result)
        {
            handleDislikeResult(result);
        }

        public void handleDislikeResult(Boolean result)
        {
            // The success toast appears only when removeIfSame returns true.
            if(result.booleanValue())
            {
                if(owner.removeIfSame(position, audio))
                    ToastUtils.showShortRes(R.string.successfully);
            } else
            {
                ToastUtils.showShortRes(R.string.error_unknown);
            }
        }
    }

    static class DislikeRequest implements java.util.concurrent.Callable
    {
        final VkAudioPopupMenu owner;
        final AudioVk audio;


        DislikeRequest(VkAudioPopupMenu owner, AudioVk audio)
        {
            this.owner = owner;
            this.audio = audio;
        }

        @Override
        public Object call()
            throws IOException, JSONException
        {
            return requestDislike();
        }

        public Boolean requestDislike()
            throws IOException, JSONException
        {
            // The delete always names the current user as owner, which matches the menu offering
            // dislike only for owned tracks.
            return VkApi.getInstance().deleteAudio(audio.getAudioId(), VkAccount.getInstance().userId);
        }
    }
}
