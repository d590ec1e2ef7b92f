/*
 * Shows a list of VK tracks and keeps playback in step with it. Tracks come from a VkTracksLoader,
 * the "tracks" argument or saved state, and all of them go through setTracks. setTracks fills the
 * adapter and, when the queue is empty or the shown list is the one playing, hands the new list to
 * PlayingService and the playlist fragment. Menu and selection actions start background tasks to
 * like, remove, cache or file tracks and report the result in toasts. The refreshing flag links
 * loading to the main activity's pull-to-refresh spinner, and stateSaved decides whether
 * onDestroyView cancels the app's current task.
 */
package ru.landaria.player.Fragments.Vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Dialogs.DeleteCacheDialog;
import ru.landaria.player.Dialogs.ToVkPlaylistDialog;
import ru.landaria.player.Fragments.AbstractListFragment;
import ru.landaria.player.Fragments.SettingsFragment;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.DatabaseHelper;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.DownloadingService;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.BackgroundTask;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.Tasks.VkTracksLoader;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.Utils.PlaylistUtils;
import ru.landaria.player.Utils.TextUtils2;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.adapters.TrackAdapter;

public abstract class AbstractVkListFragment extends AbstractListFragment implements TaskListener {
    /**
     * Read from the "vk_id" argument in onCreate. It is passed to every VkTracksLoader and
     * compared with the "vk_id" preference, where null counts as 0.
     */
    protected Long vkId;
    /**
     * Not assigned in this class. Like vkId it goes to the loader and is compared with "vk_id2",
     * with null counting as 0.
     */
    protected Long vkId2;
    /**
     * Set by onSaveInstanceState and cleared by initViews and at the end of onDestroyView. It
     * tells onDestroyView whether the view is going away for recreation.
     */
    private boolean stateSaved;
    /**
     * Non-null while a bulk download list is being built. getPreviewTracks ignores new requests
     * until onPostExecute clears it.
     */
    AsyncTask downloadAllTask;
    /**
     * True from the start of a load until setTracks or onError runs. The delayed spinner post and
     * setupSearchListeners read it to decide whether to show the spinner.
     */
    boolean refreshing;
    /**
     * Shared listener for multi-track likes; the result is a Boolean. The isActivityFinished check
     * comes before getString, which needs an attached fragment.
     */
    private final TaskListener trackListener = new TaskListener() {
        @Override
        public void onSuccess(final Object result) {
            final Boolean success = (Boolean) result;
            if (isActivityFinished())
                return;
            if (success)
                ToastUtils.showShortRes(R.string.successfully);
            else
                ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_unknown));
        }

        @Override
        public void onError(final String errorMessage) {
            if (isActivityFinished())
                return;
            ToastUtils.showShort(getString(R.string.error) + ": " + errorMessage);
        }
    };

    /**
     * Loader callback. The result is treated as the raw track list and passed on unchanged.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(final Object result) {
        setTracks((ArrayList) result);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null. A missing "vk_id" key gives 0, not null.
        vkId = getArguments().getLong("vk_id");
    }
    @Override
    protected void onSelectionAction(final MenuItem item, final boolean[] checkedItems) {
        switch (item.getItemId()) {
            case R.id.itemDownload:
                downloadTracks(getCheckedItems(checkedItems, adapter.items));
                break;
            case R.id.itemLike:
                likeTracks(getCheckedItems(checkedItems, adapter.items));
                break;
            case R.id.itemToPlaylistFast:
                ToVkPlaylistDialog.newInstance(getCheckedItems(checkedItems, adapter.items), false).show(getFragmentManager(),
                        "ToVkPlaylistDialog");
                break;
            case R.id.itemDislike:
                dislikeTracks(getCheckedItems(checkedItems, adapter.items), checkedItems);
                break;
            case R.id.itemMoveToAlbum:
                ToVkPlaylistDialog.newInstance(getCheckedItems(checkedItems, adapter.items), true)
                        .show(getFragmentManager(), "ToVkPlaylistDialog");
                break;
        }
    }

    @Override
    public void onSearchCleared() {
        final SharedPreferences preferences = SettingsFragment.getMainPreferences();
        AppLog.logInfo("onVkCurrentTracksUpdated item = " + listType + " title = " + title + " id = " + vkId + " secondId = " + vkId2);
        // Reuses the service's live playlist only when the stored playlist preferences describe
        // exactly this list: type 2, the same list type, title and both ids. For example, a null
        // vkId with a stored vk_id of 0 still matches. Any mismatch triggers a fresh network load.
        if (PlaylistUtils.getPlaylistType(preferences) == 2 && PlaylistUtils.getListType(preferences) == listType &&
                TextUtils2.equalsText(PlaylistUtils.getPlaylistTitle(preferences), title) && preferences.getLong("vk_id", 0) == (vkId == null ? 0 : vkId) && preferences.getLong("vk_id2", 0) == (vkId2 == null ? 0 : vkId2)) {
            AppLog.logInfo("TRACKS WILL BE UPDATED!!!!!");
            setTracks(PlayingService.playlist);
        } else {
            AppLog.logInfo("Tracks will not be updated");
            loadTracks();
        }
    }

    @Override
    public boolean onItemMenuClick(final MenuItem item, final int position) {
        switch (item.getItemId()) {
            case R.id.itemDeleteCache:
                deleteCache(position);
                break;
            case R.id.itemDownload:
                downloadTrack((Audio) adapter.getTrack(position), getActivity());
                break;
            case R.id.itemLike:
                likeAudio((Audio) adapter.getTrack(position), getActivity(), AbstractVkListFragment.this);
                break;
            case R.id.itemToPlaylistFast:
                addToPlaylist((Audio) adapter.getTrack(position), false);
                break;
            case R.id.itemDislike:
                dislikeTrack(position);
                break;
            case R.id.itemMoveToAlbum:
                addToPlaylist((Audio) adapter.getTrack(position), true);
                break;
            default:
                return super.onItemMenuClick(item, position);
        }
        updateSelection();
        return true;
    }

    /**
     * Rows are removed only if the adapter still has as many items as the flag array, so a list
     * that changed since selection is left alone. The last argument tells the removal whether the
     * adapter list is the one now playing.
     */
    private void dislikeTracks(final ArrayList tracks, final boolean[] checkedItems) {
        final TaskListener listener = new TaskListener() {
            @Override
            public void onSuccess(final Object result) {
                final Boolean success = (Boolean) result;
                if (isActivityFinished())
                    return;
                if (success && adapter != null && adapter.items.size() == checkedItems.length) {
                    removeSelectedTracks(getMainActivity(), checkedItems, PlaylistUtils.isSameList(adapter.items, PlayingService.playlist));
                }
                if (success)
                    ToastUtils.showShortRes(R.string.successfully);
                else
                    ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_unknown));
            }

            @Override
            public void onError(final String errorMessage) {
                if (isActivityFinished())
                    return;
                ToastUtils.showShort(getString(R.string.error) + ": " + errorMessage);
            }
        };
        final DeleteAudiosTask task = new DeleteAudiosTask(getActivity());
        task.setListener(listener);
        // The task receives the whole list as a single parameter.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{tracks});
    }

    private void likeTracks(final ArrayList tracks) {
        final AddAudiosTask task = new AddAudiosTask(getActivity());
        task.setListener(trackListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{tracks});
    }

    /**
     * The audio must be an AudioVk, because its owner id is read through a cast. A Long result
     * above 0 counts as success; 0 or a negative value shows the unknown-error toast.
     */
    public static void likeAudio(Audio audio, final Activity activity, Object o) {
        AddAudioTask task = new AddAudioTask(activity);
        task.setListener(new TaskListener() {
            @Override
            public void onSuccess(final Object result) {
                final Long success = (Long) result;
                if (success > 0) {
                    ToastUtils.showShortRes(R.string.successfully);
                } else
                    ToastUtils.showShort(activity.getString(R.string.error) + activity.getString(R.string.error_unknown));
            }

            @Override
            public void onError(final String errorMessage) {
                if (activity == null)
                    return;
                ToastUtils.showShort(activity.getString(R.string.error) + ": " + errorMessage);
            }
        });
        // Parameters are passed in the order track id, then owner id.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{audio.getId(), ((AudioVk) audio).getOwnerId()});
    }

    /**
     * Three cases. With no cached path, an error toast is shown and the list redrawn. With the
     * file present, it is deleted at once if "cache_no_ask" is set, otherwise a DeleteCacheDialog
     * is shown. With the file already gone, only the records are cleaned up.
     */
    protected void deleteCache(int position) {
        final MainActivity mainActivity = getMainActivity();
        final PlayerDatabase cache = PlayerDatabase.getInstance();
        final Audio audio = (Audio) adapter.getTrack(position);
        final String path = cache.getCachedPath(audio);
        if (path == null) {
            ToastUtils.showShortRes(R.string.error);
            adapter.notifyDataSetChanged();
        } else {
            final File audioFile = new File(path);
            if (audioFile.exists()) {
                final SharedPreferences preferences = SettingsFragment.getPreferences(mainActivity);
                final boolean dontAsk = preferences.getBoolean("cache_no_ask", false);
                if (dontAsk) {
                    if (audioFile.delete())
                        removeCachedFile(position, audioFile, mainActivity);
                    else
                        ToastUtils.showShortRes(R.string.error);
                } else {
                    // Confirmation and deletion are left to the dialog, which is given the path,
                    // the track and the list position.
                    DeleteCacheDialog.newInstance(path, 2, audio, false, position).show(getFragmentManager(), "DeleteCacheDialog");
                }
            } else
                removeCachedFile(position, audioFile, mainActivity);
        }
    }

    /**
     * Removes the cache entry by path. The "alltracks" row is deleted only while TaskFlags.busy is
     * false. The activity is then notified, and the list row is dropped only in the four
     * saved-list types; other lists keep showing the track.
     */
    private void removeCachedFile(final int position, final File audioFile, final MainActivity mainActivity) {
        final PlayerDatabase cache = PlayerDatabase.getInstance();
        cache.deleteCachedByPath(audioFile.getPath());
        if (!TaskFlags.busy) {
            DatabaseHelper.getInstance().db.delete("alltracks", "_data = ?",
                    new String[]{audioFile.getPath()});
        }
        mainActivity.onCacheChanged();
        if (listType.equals(ItemsList.FriendsSavedVk) || listType.equals(ItemsList.GroupsSavedVk) || listType.equals(ItemsList.MySavedVk) || listType.equals(ItemsList.SavedVk)) {
            removeTrack(mainActivity, position);
        }
    }

    @Override
    protected void refreshAdapter() {
        final SharedPreferences preferences = PlaylistUtils.getPlaylistPreferences(getActivity());
        PlaylistUtils.savePlaylist(title, listType, preferences, vkId, getSearchQuery());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The cache-all action is offered only for list types that are not saved lists.
        if (listType != null && !listType.isSaved)
            inflater.inflate(R.menu.bar_cache_all, menu);
        if (searchActive && getParentFragment() != null)
            showSearchActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.itemDownloadAll) {
            // The selected item is still passed to super afterwards.
            getPreviewTracks();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing while a previous bulk build is running. With no adapter or no items, it toasts
     * instead of starting a task.
     */
    protected void getPreviewTracks() {
        if (downloadAllTask == null) {
            if (adapter == null || adapter.getCount() == 0) {
                ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_nothing_to_download));
                return;
            }
            // Uses the adapter's full item list as it stands now.
            final ArrayList items = adapter.items;
            downloadTracks(items);
        }
    }

    @SuppressWarnings("unchecked")
    private void startDownloadTask(final String sourceName, final Context context, final List tracks) {
        downloadAllTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return buildDownloadList((Void[]) params);
            }

            protected ArrayList buildDownloadList(final Void... params) {
                final ArrayList<DownloadData> downloadDatas = new ArrayList<>();
                int count = 0;
                final PlayerDatabase cache = PlayerDatabase.getInstance();
                // Every element of tracks must be an Audio, or the loop throws ClassCastException.
                for (final Audio audio : (List<Audio>) tracks) {
                    if (!cache.isCached(audio)) {
                        count++;
                        // Each entry carries the list type ordinal and the source name, so
                        // downloads can be traced back to this list.
                        downloadDatas.add(new DownloadData(audio, true,
                                listType.ordinal(), sourceName));
                    }
                    if (count > 500)
                        break;
                }
                return downloadDatas;
            }

            @Override
            protected void onPostExecute(final Object result) {
                super.onPostExecute(result);
                final ArrayList downloadDatas = (ArrayList) result;
                // If every track is already cached the list is empty, and only a
                // nothing-to-download toast appears.
                if (downloadDatas.size() > 0) {
                    final Intent downloader = new Intent(context, DownloadingService.class);
                    downloader.setAction("act_downloads");
                    downloader.putExtra("downloads", downloadDatas);
                    context.startService(downloader);
                } else
                    ToastUtils.showShort(context.getString(R.string.error) + context.getString(R.string.error_nothing_to_download));
                // Cleared last so a new bulk download can start only after this one has been
                // handed off.
                downloadAllTask = null;
            }
        };
        downloadAllTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void downloadTracks(final ArrayList tracks) {
        // The source name is the search query for VK search and the list title otherwise.
        startDownloadTask(getSourceName(), getActivity(), tracks);
    }

    @Override
    protected String buildSearchArguments() {
        // Empty-search arguments are simply the check-internet string.
        return getString(R.string.pull_to_r_check_internet);
    }

    /**
     * Starts a load and marks refreshing. The spinner is shown only if loading is still going
     * after 150 ms, so a quick load never shows it. It also shows only when this fragment is the
     * visible page of a MyMusicHostFragment, or has no such parent.
     */
    private void loadTracks() {
        final VkTracksLoader loader = new VkTracksLoader(getActivity(), listType, title,
                vkId, vkId2);
        loader.setListener(this);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        refreshing = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshing) {
                    if (isActivityFinished())
                        return;
                    final Fragment parentFragment = getParentFragment();
                    // With no MyMusicHostFragment parent, the fragment counts as visible.
                    if (parentFragment == null || !(parentFragment instanceof MyMusicHostFragment) || ((MyMusicHostFragment) parentFragment).isCurrentFragment(AbstractVkListFragment.this))
                        getMainActivity().pullToRefresh.setRefreshing(true);
                }
            }
        }, 150);
    }

    @Override
    public void setupSearchListeners() {
        super.setupSearchListeners();
        if (isActivityFinished())
            return;
        scrollToPlaying(false);
        final MainActivity mainActivity = getMainActivity();
        mainActivity.setupPullToRefresh(this, pullToRefreshLayout);
        if (refreshing) {
            mainActivity.pullToRefresh.setRefreshing(true);
        } else if (!TaskFlags.busy) {
            mainActivity.pullToRefresh.setRefreshing(false);
        }
    }

    /**
     * On first creation it uses the "tracks" argument that an earlier setTracks stored, or else
     * loads. On recreation it restores the saved tracks and error texts. A VkTracksLoader still
     * running is re-attached by a top-level fragment, while a nested one cancels it and loads
     * again.
     */
    protected void restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (getArguments().containsKey("tracks"))
                setTracks(getArguments().<Audio>getParcelableArrayList("tracks"));
            else
                loadTracks();
        } else {
            setTracks(savedInstanceState.<Audio>getParcelableArrayList("tracks"));
            if (savedInstanceState.containsKey("error_title")) {
                emptyView.setSubtitle(savedInstanceState.getString("error_subtitle"));
                emptyView.setTitle(savedInstanceState.getString("error_title"));
            }
            final App app = App.getInstance();
            final BackgroundTask task = app.getCurrentTask();
            // Only a running VkTracksLoader is adopted; other task types are left untouched.
            if (task != null && task instanceof VkTracksLoader) {
                if (getParentFragment() == null) {
                    task.setListener(this);
                    if (BackgroundTask.running)
                        getMainActivity().pullToRefresh.setRefreshing(true);
                } else {
                    task.cancelTask();
                    loadTracks();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after super so the list and empty views already exist.
        restoreState(savedInstanceState);
    }

    @Override
    public void onRefreshStarted(View view) {
        final VkTracksLoader loader = new VkTracksLoader(getActivity(), listType, title,
                vkId, vkId2);
        loader.setListener(AbstractVkListFragment.this);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        refreshing = true;
    }

    @Override
    public void onError(final String errorMessage) {
        if (isActivityFinished())
            return;
        originalList = null;
        if (!TaskFlags.busy) {
            final Fragment fragment = getParentFragment();
            final MainActivity mainActivity = getMainActivity();
            if (fragment == null || !(fragment instanceof MyMusicHostFragment) || ((MyMusicHostFragment) fragment).isCurrentFragment(this))
                mainActivity.pullToRefresh.setRefreshing(false);
        }
        refreshing = false;
        if (adapter != null)
            adapter.setErrorState(true);
        resetErrorState();
        emptyView.setTitle(getString(R.string.error));
        emptyView.setSubtitle(errorMessage);
    }

    /**
     * Single entry point for loaded tracks. A null list shows "Unknown error", an empty list shows
     * nothing-found, and a filled list is stored and may be pushed to playback. The search query
     * is reapplied in every case.
     */
    public void setTracks(final ArrayList tracks) {
        if (isActivityFinished())
            return;
        final MainActivity mainActivity = getMainActivity();
        final Fragment fragment = getParentFragment();
        // Without a MyMusicHostFragment parent the fragment is treated as active.
        final boolean active = fragment != null && (fragment instanceof MyMusicHostFragment) ? ((MyMusicHostFragment) fragment).isCurrentFragment(this) : true;
        if (!TaskFlags.busy && active)
            mainActivity.pullToRefresh.setRefreshing(false);
        refreshing = false;
        originalList = tracks;
        if (tracks == null) {
            resetErrorState();
            emptyView.setTitle(getString(R.string.error));
            emptyView.setSubtitle("Unknown error");
        } else if (tracks.size() == 0) {
            resetErrorState();
            emptyView.setSubtitle(getString(R.string.pull_nothing_found));
        } else {
            // Stored in the arguments so that restoreState can reuse it without reloading.
            getArguments().putParcelableArrayList("tracks", tracks);
            // First case: nothing is queued and this page is visible, so this list becomes the
            // queue, resuming the last played track where possible. The "uk" defaults make
            // matching fail when nothing was saved.
            if ((PlayingService.playlist == null || PlayingService.playlist.size() == 0) && active) {
                final SharedPreferences preferences = SettingsFragment.getPreferences(mainActivity);
                final int index = preferences.getInt("index_track", 0);
                final String title = preferences.getString("last_title", "uk");
                final String artist = preferences.getString("last_artist", "uk");
                int cur_pos = 0;
                int time_track = 0;
                boolean track_equals;
                // Example: index_track 3 in a 10-track list checks tracks[3] first. If artist and
                // title match, playback resumes there at the saved time. Otherwise the list is
                // scanned from 0 for the first match, and no match gives position 0 at time 0.
                if (tracks.size() > index) {
                    final Audio audio = (Audio) tracks.get(index);
                    track_equals = (artist.equals(audio.getArtist()) && title.equals(audio.getTitle()));
                    if (track_equals) {
                        time_track = preferences.getInt("Landaria.CurTime", 0);
                        cur_pos = index;
                    } else {
                        for (int i = 0; i < tracks.size(); ++i) {
                            final Audio audio1 = (Audio) tracks.get(i);
                            track_equals = (artist.equals(audio1.getArtist()) && title.equals(audio1.getTitle()));
                            if (track_equals) {
                                time_track = preferences.getInt("Landaria.CurTime", 0);
                                cur_pos = i;
                                break;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < tracks.size(); ++i) {
                        final Audio audio1 = (Audio) tracks.get(i);
                        track_equals = (artist.equals(audio1.getArtist()) && title.equals(audio1.getTitle()));
                        if (track_equals) {
                            time_track = preferences.getInt("Landaria.CurTime", 0);
                            cur_pos = i;
                            break;
                        }
                    }
                }
                // Computed before the service's tracks are replaced, while PlayingService.playlist
                // still holds the old queue.
                final boolean same = PlaylistUtils.isSameList(tracks, PlayingService.playlist);
                // Without a service instance it is started with the list; otherwise only its
                // playlist is replaced.
                if (PlayingService.instance == null) {
                    mainActivity.startPlayingService(tracks, cur_pos, time_track);
                } else {
                    PlayingService.setPlaylist(tracks, cur_pos);
                }
                mainActivity.playlistFragment.updateTracks(tracks, cur_pos, PlaylistUtils.getListTypeId(listType), same);
                // Saves this list as the current playlist, then maybe shows the drag hint.
                refreshAdapter();
                showDragHintIfNeeded();
            } else if (adapter != null && PlayingService.playlist != null && PlaylistUtils.isSameList(adapter.items, PlayingService.playlist) && !PlaylistUtils.isSameList(tracks, PlayingService.playlist) && PlayingService.playlist.size() > PlayingService.currentIndex) {
                final Audio audio = PlayingService.getCurrentAudio();
                // index outside the list when the playing track is not in the new list
                int position = 519815;
                int time = 0;
                if (audio != null) {
                    for (int i = 0, tracksSize = tracks.size(); i < tracksSize; ++i) {
                        // Matched with Audio.equals, not by artist and title as in the first case.
                        if (((Audio) tracks.get(i)).equals(audio)) {
                            position = i;
                            time = SettingsFragment.getMainPreferences().getInt("Landaria.CurTime", 0);
                            break;
                        }
                    }
                }
                if (PlayingService.instance == null) {
                    mainActivity.startPlayingService(tracks, position, time);
                } else {
                    PlayingService.setPlaylist(tracks, position);
                }
                // Passes false because this branch only runs when the new list differs from the
                // old queue.
                mainActivity.playlistFragment.updateTracks(tracks, position, PlaylistUtils.getListTypeId(listType), false);
            }
            // Runs for every non-empty list, whether or not playback was changed.
            onItemsLoaded(tracks);
        }
        onSearchQuery(getSearchQuery());
    }

    @Override
    protected void reapplySearch() {
        setTracks(originalList);
    }

    @Override
    protected void onItemsLoaded(final ArrayList tracks) {
        final MainActivity mainActivity = getMainActivity();
        if (adapter == null) {
            final SharedPreferences preferences = SettingsFragment.getPreferences(mainActivity);
            adapter = new TrackAdapter(tracks, mainActivity, AbstractVkListFragment.this, getListMode(),
                    getPlayingTrackPath(), PlayingService.currentIndex, isSavedList(listType),
                    (listType == ItemsList.SearchVk) && preferences.getBoolean("searchbitrate", true));

            listView.setAdapter(adapter);
            selectPlayingTrack();
        } else {
            adapter.updating = false;
            adapter.updatePlaying(getPlayingTrackPath(), PlayingService.currentIndex);
            adapter.setItems(tracks);
            // A nested fragment can get its view rebuilt with no adapter attached, so it is
            // attached again here.
            if (getParentFragment() != null && listView.getAdapter() == null)
                listView.setAdapter(adapter);
            startListAnimation();
        }
    }

    @Override
    public void onPlayStateChanged(final boolean playing) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews(final View rootView) {
        super.initViews(rootView);
        // A freshly built view has not been saved yet.
        stateSaved = false;
    }

    /**
     * Wraps one track in a list for the same dialog the selection actions use. toAlbum is false
     * for the fast-add item and true for move-to-album.
     */
    protected void addToPlaylist(final Audio audio, boolean toAlbum) {
        final ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(audio);
        ToVkPlaylistDialog.newInstance(tracks, toAlbum).show(getFragmentManager(), "ToVkPlaylistDialog");
    }

    /**
     * Removes the row only if originalList still reaches position when the task finishes. The
     * track id is read from the adapter before the task is started.
     */
    protected void dislikeTrack(final int position) {
        final DeleteAudioTask task = new DeleteAudioTask(getActivity());
        task.setListener(new TaskListener() {
            @Override
            public void onSuccess(final Object result) {
                final Boolean success = (Boolean) result;
                if (isActivityFinished())
                    return;
                if (success) {
                    ToastUtils.showShortRes(R.string.successfully);
                    if (originalList != null && originalList.size() > position) {
                        removeTrack(getMainActivity(), position);
                    }
                } else
                    ToastUtils.showShortRes(R.string.error);
            }

            @Override
            public void onError(final String errorMessage) {
                if (isActivityFinished())
                    return;
                ToastUtils.showShort(getString(R.string.error) + ": " + errorMessage);
            }
        });
        final Audio audio = (Audio) adapter.getTrack(position);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{audio.getId()});
    }

    private String getSourceName() {
        // VK search downloads are labelled with the query; every other list uses its title.
        return listType.equals(ItemsList.SearchVk) ? getSearchQuery() : title;
    }

    /**
     * Rejects tracks already in the cache. Otherwise it sends one DownloadData to
     * DownloadingService with the "act_download_one" action.
     */
    public void downloadTrack(final Audio audio, final Context context) {
        final PlayerDatabase cache = PlayerDatabase.getInstance();
        if (cache.isCached(audio))
            ToastUtils.showShort(context.getString(R.string.error) + context.getString(R.string.error_track_already_downloaded));
        else {
            final Intent downloader = new Intent(context, DownloadingService.class);
            downloader.setAction("act_download_one");
            downloader.putExtra("download", new DownloadData(audio, true,
                    listType.ordinal(), getSourceName()));

            context.startService(downloader);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("tracks", originalList);
        if (emptyView != null) {
            outState.putString("error_title", emptyView.getTitle());
            outState.putString("error_subtitle", emptyView.getSubtitle());
        } else {
            outState.remove("error_title");
            outState.remove("error_subtitle");
        }
        stateSaved = true;
    }

    @Override
    public void onServiceConnected() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the running task is dropped unless the state was saved for recreation
        if (!stateSaved) {
            final App app = App.getInstance();
            final BackgroundTask task = app.getCurrentTask();
            if (task != null) {
                task.cancelTask();
                app.setCurrentTask(null);
            }
            if (!TaskFlags.busy)
                getMainActivity().pullToRefresh.setRefreshing(false);
        }
        stateSaved = false;
    }

    /**
     * Shows the empty view and re-binds pull-to-refresh, but only for the visible page or a
     * fragment without a MyMusicHostFragment parent.
     */
    protected void resetErrorState() {
        emptyView.show();
        if (pullToRefreshLayout != null) {
            final Fragment fragment = getParentFragment();
            if (fragment == null || !(fragment instanceof MyMusicHostFragment) || ((MyMusicHostFragment) fragment).isCurrentFragment(this))
                getMainActivity().setupPullToRefresh(AbstractVkListFragment.this, pullToRefreshLayout);
        }
    }
}
