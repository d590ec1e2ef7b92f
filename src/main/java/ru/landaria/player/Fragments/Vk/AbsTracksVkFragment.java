/*
 * Abstract base fragment for lists of VK audio tracks: it loads tracks in the background, shows
 * them in a TrackAdapter, keeps them in sync with the playing service and runs bulk actions on
 * selected rows. On activity creation it takes its tracks from a saved error, from the service
 * playlist, from a retained AudioContainerFragment or from a fresh load, and every path ends in
 * showTracks or showError. showTracks hands the list to MainActivity.setPlayingList when nothing
 * is playing or when this list is the one playing. Shared state is allTracks, listSource (cast to
 * TrackAdapter), stateData (cast to VkStateData) and downloadTask, which blocks a second
 * download-all while one is running.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.trello.rxlifecycle.android.FragmentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;

import ru.landaria.player.App;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Dialogs.ItemIndexListener;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Dialogs.ToVkPlaylistDialog;
import ru.landaria.player.Fragments.AbsTracksFragment;
import ru.landaria.player.Fragments.AudioContainerFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.popup.TrackPopupController;
import ru.landaria.player.Helpers.popup.VkAudioPopupMenu;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.DownloadingService;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.VkAudioSyncTask;
import ru.landaria.player.Tasks.VkStateLoader;
import ru.landaria.player.adapters.TrackAdapter;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ToastUtils;
import rx.functions.Action1;

public abstract class AbsTracksVkFragment extends AbsTracksFragment {
    /**
     * Non-null from the moment startDownload creates its task until that task's onPostExecute
     * clears it; downloadAll does nothing while it is set.
     */
    AsyncTask downloadTask;

    @Override
    public void drop(int oldPosition, int newPosition) {
        super.drop(oldPosition, newPosition);
        // Only reordering inside the MyMusicVk list passes the new neighbours on to
        // AudioAlbumTask; other lists are only reordered by the base class.
        if (((VkStateData) stateData).list == ItemList.MyMusicVk)
            updateNeighbourIds(oldPosition, newPosition);
    }

    /**
     * Reads the audio id at newPos and the ids of the items now around it, keeping -1 where there
     * is no neighbour. With 5 items: a move to index 4 gives prevId from index 3 and nextId -1; a
     * move to index 0 gives nextId from index 1 and prevId -1. The end case is checked before the
     * start case.
     */
    protected void updateNeighbourIds(int oldPos, int newPos) {
        long nextId = -1;
        long prevId = -1;
        long curId;
        curId = ((Audio) ((TrackAdapter) listSource).getItemAt(newPos)).getAudioId();

        if (newPos == ((TrackAdapter) listSource).getCount() - 1) {
            // end
            prevId = ((Audio) ((TrackAdapter) listSource).getItemAt(newPos - 1)).getAudioId();
        } else if (newPos == 0) {
            // start
            nextId = ((Audio) ((TrackAdapter) listSource).getItemAt(newPos + 1)).getAudioId();
        } else {
            nextId = ((Audio) ((TrackAdapter) listSource).getItemAt(newPos + 1)).getAudioId();
            prevId = ((Audio) ((TrackAdapter) listSource).getItemAt(newPos - 1)).getAudioId();
        }
        // The ids go to the task in the order nextId, prevId, curId. The thread pool executor
        // keeps this task from queueing behind other AsyncTasks on the default serial executor.
        new AudioAlbumTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextId, prevId, curId);
    }

    /**
     * Retained container for the loaded tracks; it is found again by the tag "AudioDataFragment"
     * plus position.
     */
    private AudioContainerFragment dataFragment;
    /**
     * Comes from the "position" argument (default -1) and only makes the container tag unique per
     * page.
     */
    private int position;


    /**
     * Popup controller for each row; setTracks passes it to the TrackAdapter it creates.
     */
    public TrackPopupController createLikeController() {
        return new VkAudioPopupMenu(this, this, true, stateData);
    }

    @Override
    public void onReset() {
        // If this fragment shows the list now playing, it redraws from the service playlist;
        // otherwise it reloads, except for saved lists (isSavedAny).
        if (isPlayingList()) {
            AppLog.logInfo("TRACKS WILL BE UPDATED!!!!!");
            showTracks(PlayingService.playlist);
        } else {
            AppLog.logInfo("Tracks will not be updated");
            if (!((VkStateData) stateData).list.isSavedAny())
                refreshTracks();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The cache-all menu appears only for lists that are not saved ones; the null check covers
        // menu creation before stateData is set.
        if (stateData != null && !((VkStateData) stateData).list.isSavedAny()) {
            inflater.inflate(R.menu.bar_cache_all, menu);
        }
        if (searchActive && getParentFragment() != null)
            updateActionBarForSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemDownloadAll) {
            // After starting the download, the item is still passed to the base class, and its
            // result is returned.
            downloadAll();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void attachSearchListeners() {
        super.attachSearchListeners();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        position = bundle.getInt("position", -1);
        // On first creation a new container is added; after recreation the same tag finds the one
        // kept before. commitAllowingStateLoss lets the add go through even if state has already
        // been saved.
        if (savedInstanceState == null) {
            dataFragment = new AudioContainerFragment();
            // the retained data fragment keeps the loaded tracks across recreation
            this.getFragmentManager().beginTransaction().add(dataFragment, "AudioDataFragment" + position).commitAllowingStateLoss();
        } else {
            dataFragment = (AudioContainerFragment) this.getFragmentManager().findFragmentByTag("AudioDataFragment" + position);
        }


        // Order of sources: a saved error is shown again before anything else. Next comes the
        // service playlist, but only if it plays this same state, is not empty and the queue was
        // not modified. Then the retained tracks, and a network load as the last choice.
        if (savedInstanceState != null && savedInstanceState.containsKey("error_title")) {
            showError(savedInstanceState.getString("error_title"), savedInstanceState.getString("error_subtitle"));
        } else if (((VkStateData) stateData).equals(PlayingService.state) && PlayingService.playlist.size() > 0 && !PlayingService.queueModified) {
            allTracks = PlayingService.playlist;
            showTracks(allTracks);
        } else {
            if (dataFragment != null) {
                allTracks = dataFragment.getTracks();
            }
            if (allTracks == null || allTracks.size() == 0) {
                refreshTracks();
            } else {
                showTracks(allTracks);
            }
        }
        // Pull-to-refresh is attached only when this page is the one visible in its host.
        if (isFragmentVisibleInHost())
            getMainActivity().attachPullToRefresh(this, pullToRefresh);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Shows progress, then loads this state through VkStateLoader off the main thread. The
        // load is bound until DESTROY_VIEW, so neither callback runs once the view is gone. Both
        // callbacks clear subscription and stop the progress.
        refreshActivity(true);
        subscription = BackgroundRunner.runInBackgroundBound(new VkStateLoader((VkStateData) stateData), bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Action1<ArrayList>() {
                    @Override
                    public void call(ArrayList tracks) {
                        subscription = null;
                        refreshActivity(false);
                        showTracks(tracks);
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // With allTracks null, onSaveInstanceState stores null in the container,
                        // so a later creation without a saved error finds no tracks and loads
                        // again.
                        allTracks = null;
                        refreshActivity(false);
                        subscription = null;
                        if (listSource != null) {
                            ((TrackAdapter) listSource).setHideItems(true);
                        }
                        showError(R.string.error, ErrorMessages.getErrorMessage(throwable));
                    }
                });

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * null tracks show an unknown error, and an empty list shows the "nothing found" message with
     * a pull-to-refresh hint. Otherwise the player is synced first, then the adapter is filled and
     * the current search text is applied again to the new items.
     */
    public void showTracks(ArrayList tracks) {
        final MainActivity mainActivity = getMainActivity();
        allTracks = tracks;
        if (allTracks == null) {
            showError(R.string.error, getString(R.string.error_unknown));
        } else if (allTracks.size() == 0) {
            showError(R.string.nothing_found, getString(R.string.pull_to_refresh));

        } else {
            emptyLayout.hide();
            // With an empty player playlist and this page visible, this list becomes the playing
            // list. It starts at the current audio's index, or at 0 if that audio is not in it,
            // and the saved "Landaria.CurTime" is restored only when the audio was found.
            if (PlayingService.playlist.size() == 0 && isFragmentVisibleInHost()) {
                int state = PlayingService.indexOfCurrent(allTracks);
                int curTime = 0;
                if (state >= 0)
                    curTime = App.getPreferences().getInt("Landaria.CurTime", 0);
                mainActivity.setPlayingList(allTracks, state < 0 ? 0 : state, false, this.stateData, true, false, curTime);
                onPlaybackStarted();
            } else {
                // When this list is already playing, the current audio is looked up in the new
                // tracks. Example: found at index 3, so newPos is 3 and curTime is read from
                // preferences. If it is not found, newPos stays Integer.MAX_VALUE, the check below
                // fails and the player is left as it was.
                if (isPlayingList() && PlayingService.playlist.size() > PlayingService.currentIndex) {
                    Audio curAudio = PlayingService.getCurrentAudio();
                    int newPos = Integer.MAX_VALUE;
                    int curTime = 0;
                    if (curAudio != null) {
                        for (int i = 0, len = tracks.size(); i < len; i++) {
                            Audio audio = (Audio) tracks.get(i);
                            if (audio.equals(curAudio)) {
                                newPos = i;
                                curTime = App.getPreferences().getInt("Landaria.CurTime", 0);
                                break;
                            }
                        }
                    }
                    if (newPos < tracks.size()) {
                        mainActivity.setPlayingList(allTracks, newPos, true, this.stateData, true, false, curTime);
                    }
                }
            }
            setTracks(tracks);
            onSearchQuery(getSearchText());
        }
    }

    /**
     * The flag is ignored; the adapter is only redrawn.
     */
    @Override
    public void setEnabled(boolean updateTracks) {
        if (listSource != null) {
            ((TrackAdapter) listSource).notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Tracks are put into the retained container before the base class saves state, so a
        // recreated fragment can show them without loading again; the error state is saved last.
        if (dataFragment != null) {
            dataFragment.setTracks(allTracks);
        }
        super.onSaveInstanceState(outState);
        saveErrorState(outState);
    }

    @Override
    protected boolean onSelectedAction(int actionId, boolean[] mask) {

        // Each case takes the adapter items whose mask entry is set and acts on them; handled
        // cases return true, and unknown ids go to the base class.
        switch (actionId) {
            case R.id.itemDislike:
                ArrayList tracks = filterByMask(mask, ((TrackAdapter) listSource).items);
                dislikeTracks(tracks, mask);
                break;
            case R.id.itemLike:
                tracks = filterByMask(mask, ((TrackAdapter) listSource).items);
                VkAudioPopupMenu.likeAudios(tracks, this);

                break;
            case R.id.itemToPlaylistFast:
                tracks = filterByMask(mask, ((TrackAdapter) listSource).items);
                ToVkPlaylistDialog.newInstance(tracks, false).show(getFragmentManager(), "ToVkPlaylistDialog");
                break;
            case R.id.itemMoveToAlbum:
                tracks = filterByMask(mask, ((TrackAdapter) listSource).items);
                ToVkPlaylistDialog.newInstance(tracks, true).show(getFragmentManager(), "ToVkPlaylistDialog");
                break;
            case R.id.itemDeleteCache:
                tracks = filterByMask(mask, ((TrackAdapter) listSource).items);
                // Deleting from the cache needs at least one selected cached track. If the
                // "sureDeleteMultiCache" preference is true it deletes at once, otherwise it asks
                // first through SureDialog.
                if (PlayerDatabase.getInstance().hasAnyCached(tracks)) {
                    if (App.getPreferences().getBoolean("sureDeleteMultiCache", false))
                        deleteCache(tracks, mask);
                    else {
                        final ArrayList tracksFinal = tracks;
                        final boolean[] maskFinal = mask;
                        SureDialog sureDialog = SureDialog.newInstance("sureDeleteMultiCache", getString(R.string.delete_cache), 0);
                        // A retained dialog keeps its instance, and so the callback set on it,
                        // across configuration changes; the callback uses final copies of the
                        // selection.
                        sureDialog.setRetainInstance(true);
                        sureDialog.setCallback(new ItemIndexListener() {
                            @Override
                            public void onConfirm(int index) {
                                deleteCache(tracksFinal, maskFinal);
                            }
                        });
                        sureDialog.showSafely(this.getFragmentManager(), "SureDialog");
                    }
                } else {
                    ToastUtils.showShort("You didn't select any cached track");
                }
                break;
            case R.id.itemDownload:
                tracks = filterByMask(mask, ((TrackAdapter) listSource).items);
                downloadTracks(tracks);
                break;
            default:
                return super.onSelectedAction(actionId, mask);
        }

        return true;

    }

    @Override
    protected Fragment getHostFragment() {
        // Chooses the screen to go back to from the list type. For friends' and groups' playlists
        // it first restores title from prevTitle and clears prevTitle, so this call changes
        // stateData.
        switch (((VkStateData) stateData).list) {
            case FriendsMusicVk:
            case FriendsSavedVk:
            case FriendsWallVk:
                return new FriendsVkFragment();
            case GroupsMusicVk:
            case GroupsSavedVk:
            case GroupsWallVk:
                return new GroupsVkFragment();
            case PopularVk:
                return new PopularsVkFragment();
            case MyPlaylistsVk:
                return MyMusicHostFragment.newInstance(((VkStateData) stateData));
            case FriendsPlaylistVk:
            case GroupsPlaylistsVk:
                ((VkStateData) stateData).title = ((VkStateData) stateData).prevTitle;
                ((VkStateData) stateData).prevTitle = null;
                return MyMusicHostFragment.newInstance(((VkStateData) stateData));
            default:
                return super.getHostFragment();
        }
    }

    @Override
    protected boolean isSearchDisabled() {
        // Search is off for the same ten list types that getHostFragment sends to their own host
        // screens.
        switch (((VkStateData) stateData).list) {
            case FriendsMusicVk:
            case FriendsSavedVk:
            case FriendsWallVk:
            case GroupsMusicVk:
            case GroupsSavedVk:
            case GroupsWallVk:
            case PopularVk:
            case MyPlaylistsVk:
            case FriendsPlaylistVk:
            case GroupsPlaylistsVk:
                return true;
            default:
                return super.isSearchDisabled();
        }

    }

    /**
     * While a download task is pending, a second request is dropped without a message; an empty
     * adapter gives a "nothing to download" toast.
     */
    protected void downloadAll() {
        if (downloadTask == null) {
            if (listSource != null && ((TrackAdapter) listSource).getCount() != 0) {
                downloadTracks(((TrackAdapter) listSource).items);
            } else {
                ToastUtils.showShortRes(R.string.error_nothing_to_download);
            }
        }
    }

    @Override
    protected String getEmptySubtitle() {
        return getString(R.string.pull_to_r_check_internet);
    }

    /**
     * Runs the whole showTracks path again on the current tracks, including the player sync.
     */
    protected void reloadTracks() {
        showTracks(allTracks);
    }


    @Override
    protected void setTracks(ArrayList tracks) {
        MainActivity mainActivity = getMainActivity();
        // The first call creates the adapter: bitrate is shown only in SearchVk results and only
        // while "searchbitrate" (default true) is on. Later calls reuse it, clear hideItems (set
        // after a load error) and attach it again if the list view lost it inside a parent
        // fragment.
        if (listSource == null) {
            SharedPreferences preferences = App.getPreferences();
            boolean showBitrate = ((VkStateData) stateData).list == ItemList.SearchVk && preferences.getBoolean("searchbitrate", true);
            listSource = new TrackAdapter(tracks, mainActivity, ItemList.isPlaylistLike(((VkStateData) stateData).list), showBitrate, createLikeController(), listView, ListSection.VK);
            listView.setAdapter(listSource);
            selectPlayingTrack();
        } else {
            ((TrackAdapter) listSource).hideItems = false;
            ((TrackAdapter) listSource).setItems(tracks);
            if (getParentFragment() != null && listView.getAdapter() == null) {
                listView.setAdapter(listSource);
            }
            releaseSource(listSource);
        }
    }

    @Override
    protected int getMenuResId() {
        // MyMusicVk and MyPlaylistsVk each get their own action-mode menu, and every other list
        // uses the common VK one.
        return ((VkStateData) stateData).list == ItemList.MyMusicVk ? R.menu.action_mode_vk_my :
                ((VkStateData) stateData).list == ItemList.MyPlaylistsVk ? R.menu.action_mode_vk_album : R.menu.action_mode_vk;
    }

    /**
     * Deletes the cached files off the main thread. Afterwards, unless shouldReload says a reload
     * is due, saved lists remove the selected rows and other lists are only redrawn.
     */
    private void deleteCache(final ArrayList tracks, final boolean[] mask) {
        refreshActivity(true);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                PlayerDatabase.getInstance().deleteCached(tracks);
                return null;
            }

            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                if (!shouldReload()) {
                    refreshActivity(false);
                    if (((VkStateData) stateData).list.isSavedAny()) {
                        removeSelected(mask);
                    } else {
                        ((TrackAdapter) listSource).notifyDataSetChanged();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Runs checkAudiosExist in the background for the selected audios. A false result shows an
     * error toast and stops.
     */
    private void dislikeTracks(final ArrayList audios, final boolean[] mask) {
        BackgroundRunner.runInBackgroundBound(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException, JSONException {
                return VkAudioSyncTask.checkAudiosExist(audios, VkApi.getInstance());
            }
        }, bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (!success) {
                            ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_unknown));
                            return;
                        }
                        ToastUtils.showShortRes(R.string.successfully);
                        // The rows are removed only if the mask still matches the adapter size, so
                        // it still refers to the shown items. The last argument tells whether this
                        // list is the same one the player holds.
                        if (listSource != null && ((TrackAdapter) listSource).items.size() == mask.length) {
                            removeSelected(getMainActivity(), mask, PlayerUtils.areListsEqual(((TrackAdapter) listSource).items, PlayingService.playlist));
                        }

                    }
                }, ErrorMessages.getErrorHandler());
    }

    /**
     * Collects the downloadable tracks that are not cached yet and tags each with the list ordinal
     * and the given type. The check after each track stops once count passes 500, so at most 501
     * downloads are queued.
     */
    private void startDownload(final String type, final Context context, final List tracks) {
        downloadTask = new AsyncTask<Void, Void, ArrayList>() {

            @Override
            protected ArrayList doInBackground(Void... params) {
                ArrayList loads = new ArrayList<>();
                PlayerDatabase playerDatabase = PlayerDatabase.getInstance();
                int count = 0;
                for (Object track : tracks) {
                    Audio audio = (Audio) track;
                    if (audio.isDownloadable() && !playerDatabase.isCached(audio)) {
                        loads.add(new DownloadData(audio, true, ((VkStateData) stateData).list.ordinal(), type));
                        count++;
                    }
                    if (count > 500)
                        break;
                }
                return loads;
            }

            @Override
            protected void onPostExecute(ArrayList arrayList) {
                super.onPostExecute(arrayList);
                // A non-empty batch goes to DownloadingService as the "downloads" extra with
                // action "act_downloads". An empty one shows a toast, and in both cases
                // downloadTask is cleared.
                if (arrayList.size() > 0) {
                    Intent intent = new Intent(context, DownloadingService.class);
                    intent.setAction("act_downloads");
                    intent.putExtra("downloads", arrayList);
                    context.startService(intent);
                } else {
                    ToastUtils.showShort(context.getString(R.string.error_nothing_to_download));
                }
                downloadTask = null;
            }
        };
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void downloadTracks(ArrayList tracks) {
        // The state title serves as the download type.
        startDownload(((VkStateData) stateData).getTitle(), getActivity(), tracks);
    }


    /**
     * A refresh is the same as a pull-to-refresh; the view argument is not needed, so null is
     * passed.
     */
    protected void refreshTracks() {
        onRefreshStarted(null);
    }
}
