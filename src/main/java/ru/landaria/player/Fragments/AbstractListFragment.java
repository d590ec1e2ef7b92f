/*
 * Base fragment for audio track lists. It reads the title and list kind from its arguments, builds
 * a list with an empty-state view, and for saved list kinds adds drag-and-drop reordering. Search
 * filters originalList by title or artist and swaps the adapter items. Moves, removals and plays
 * keep adapter.items in step with PlayingService's static playlist and currentIndex, using
 * PlaylistUtils.isSameList to tell whether this list is the one playing. Long clicks open an
 * action mode for multi-selection. Subclasses supply the action menu, icon, empty subtitle,
 * refresh and selection handling.
 */
package ru.landaria.player.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import ru.landaria.player.Activities.ShowCaseActivity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Dialogs.CoversDialog;
import ru.landaria.player.Dialogs.LyricsDialog;
import ru.landaria.player.Fragments.Vk.MyMusicHostFragment;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.Utils.PlaylistUtils;
import ru.landaria.player.AppConstants;
import ru.landaria.player.Helpers.DatabaseHelper;
import ru.landaria.player.Views.StatusView;
import ru.landaria.player.adapters.ActivityListener;
import ru.landaria.player.adapters.AudioAdapter;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractListFragment extends AbstractSearchFragment implements ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DragSortListView.DragSortListener, ActivityListener {
    /**
     * Item-count threshold. Below it, opening search shows padded preview tracks. At or above it,
     * dimming pre-selects up to one less than this many visible rows.
     */
    private static final int EMPTY_LIST_HINT_LIMIT = 4;
    public AudioAdapter adapter;
    public ItemsList listType;
    protected String title;
    public StatusView emptyView;
    /**
     * Unfiltered items. onSearchQuery always filters from this list, and closeSearchIfOpen hands
     * it back to PlayingService.
     */
    public ArrayList originalList;
    /**
     * Persisted under the "wasClicked" preference, so the first-track-click panel callback in
     * playTrack fires only once across sessions.
     */
    boolean wasClicked;
    protected DatabaseHelper helper;
    private DragSortController dragController;
    /**
     * False until the first onStart, so only later starts scroll to the playing track.
     */
    private boolean resumed;
    private boolean autoScroll;
    private ActionMode actionMode;
    /**
     * Drag-scroll speed. When frac exceeds 0.75 it is replaced by item count × 200, so 0.8 with 10
     * items gives 2000, which is capped to 2.8. A frac of 0.5 passes through unchanged. With an
     * empty adapter the speed becomes 0.
     */
    private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float frac, long ms) {
            if (frac > 1.5f / 2f) {
                frac = adapter.getCount() / 0.005f;
            }

            return frac < 2.8f ? frac : 2.8f;
        }
    };
    /**
     * Set when search opens over a short list and preview tracks replace the items. Closing search
     * then calls reapplySearch to restore the real filtered list.
     */
    private boolean emptyHintShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        // An empty title argument falls back to the "all songs" string.
        title = DownloadPathUtils.isEmpty(title) ? getResources().getString(R.string.all_songs) : title;
        int iconPos = getArguments().getInt("icon");
        // listType must be set here because initDragSort, reached through onViewReady and
        // initViews, reads it to decide whether the list is sortable.
        listType = PlaylistUtils.getItemsList(iconPos);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_with_controlls;
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_help, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.itemHelp) {
            // A non-null dragController means a sortable list, so help uses the showcase that also
            // explains dragging.
            ShowCaseActivity.ShowCaseMode mode = dragController == null ? ShowCaseActivity.ShowCaseMode.StartUpList : ShowCaseActivity.ShowCaseMode.StartUpListAndDrag;
            getMainActivity().showShowCase(mode);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onTrackMenuItemClick(MenuItem item, int position) {
        switch (item.getItemId()) {
            case R.id.itemShare:
                shareAudio((Audio) adapter.getAudio(position), false);
                break;
            case R.id.itemGetLyrics:
                showLyrics(position);
                break;
            case R.id.itemCover:
                CoversDialog.newInstance((Audio) adapter.items.get(position), position).show(getActivity().getSupportFragmentManager(), "CoversDialog");
                break;
            default:
                return false;
        }
        hideSearchKeyboard();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyTitleAndIcon();
        MainActivity activity = getMainActivity();
        Fragment parentFragment = getParentFragment();
        // Inside a MyMusicHostFragment, pull-to-refresh is attached only if the host contains this
        // fragment. Without such a parent it is always attached.
        if (parentFragment != null && parentFragment instanceof MyMusicHostFragment) {
            MyMusicHostFragment hostFragment = (MyMusicHostFragment) parentFragment;
            if (hostFragment.containsFragment(this)) {
                activity.attachPullToRefresh(this, pullToRefreshLayout);
            }
        } else {
            activity.attachPullToRefresh(this, pullToRefreshLayout);
        }
        SharedPreferences prefs = PlaylistUtils.getPreferences(activity);
        // autoScroll, default true, gates the animated scrolling in updateSelection.
        autoScroll = prefs.getBoolean("scrollitem", true);
        wasClicked = prefs.getBoolean("wasClicked", false);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // A search passed in arguments is restored into the search field and applied at once.
        String search = getArguments().getString("search");
        if (!DownloadPathUtils.isEmpty(search)) {
            restoreSearch(search);
            onSearchQuery(search);
        }
        // The drag hint is skipped on recreation from saved state, so rotating does not re-trigger
        // it.
        if (savedInstanceState == null) {
            showDragHintIfNeeded();
        }
    }

    protected void showDragHintIfNeeded() {
        // Shown only for sortable lists with more than 4 items. The "case_drag_shown" flag,
        // committed synchronously, keeps it to a single showing.
        if (dragController != null && adapter != null && adapter.getItemCount() > 4) {
            SharedPreferences prefs = SettingsFragment.getPreferences();
            if (!prefs.getBoolean("case_drag_shown", false)) {
                getMainActivity().showShowCase(ShowCaseActivity.ShowCaseMode.ListDrag);
                SettingsFragment.getPreferences().edit().putBoolean("case_drag_shown", true).commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Finishing the action mode runs onDestroyActionMode, which clears the adapter selection
        // before the views go away.
        if (actionMode != null) {
            actionMode.finish();
        }
        PlaylistUtils.getPreferences(getActivity()).edit().putBoolean("wasClicked", wasClicked).commit();
    }

    @Override
    public void notifyListChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void initViews(View v) {
        // listView must be assigned before initDragSort, which casts it to DragSortListView. For
        // saved list kinds the layout's list must therefore be that class, or the cast throws.
        pullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.pullToRefresh);
        helper = DatabaseHelper.getInstance();
        listView = (ListView) v.findViewById(android.R.id.list);
        applyListAnimation();
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setFastScrollEnabled(true);
        // Empty-state view gets its default subtitle from the subclass's buildSearchArguments,
        // which onSearchQuery reuses for an empty unfiltered list.
        emptyView = new StatusView(getActivity(), listView);
        emptyView.setText(getString(R.string.nothing_found));
        emptyView.setSubtitle(buildSearchArguments());
        initDragSort();
    }

    protected abstract String buildSearchArguments();

    public static boolean isSavedList(ItemsList type) {
        // True for nine list kinds. Only these get drag sorting in initDragSort.
        return type == ItemsList.MyMusicVk
                || type == ItemsList.MyPlaylistsVk
                || type == ItemsList.MySavedVk
                || type == ItemsList.FriendsSavedVk
                || type == ItemsList.GroupsSavedVk
                || type == ItemsList.SavedVk
                || type == ItemsList.Playlist
                || type == ItemsList.DropBoxSaved
                || type == ItemsList.DropBoxPlaylist;
    }

    protected void initDragSort() {
        if (isSavedList(listType)) {
            DragSortListView drag = (DragSortListView) listView;
            // Drags start from the row's imagePicture view. Removal is disabled, so the remove
            // callback is never needed.
            dragController = new DragSortController(drag, R.id.imagePicture, 0, 0, 0, 0);
            dragController.setRemoveEnabled(false);
            drag.setFloatViewManager(dragController);
            drag.setOnTouchListener(dragController);
            drag.setDragScrollProfile(dragScrollProfile);
            dragController.setDragInitMode(0);
            dragController.setSortEnabled(true);
            dragController.d(AppConstants.DRAG_BACKGROUND);
            drag.setDragSortListener(this);
        } else {
            // A null controller marks the list as not sortable. The help menu, drag hint and
            // color-filter code all check it.
            dragController = null;
        }
    }

    @Override
    public void drag(int from, int to) {
    }

    /**
     * Hook run after every drop. sameList tells subclasses whether the reordered list is the one
     * being played.
     */
    public void onTrackMoved(int from, int to, boolean sameList) {

    }

    /**
     * Returns where the playing track sits after moving one item from `from` to `to`, using
     * PlayingService.currentIndex. Example: playing 5, move 2→7 gives 4; move 8→3 gives 6; move
     * 5→1 gives 1; move 7→9 leaves 5.
     */
    protected int adjustDropPosition(int from, int to) {
        int result;
        int currentPlaying = PlayingService.currentIndex;
        if (currentPlaying == from) {
            // перетащили активную песню, она теперь на новой позиции
            result = to;
        } else if (to > from && currentPlaying > from && currentPlaying <= to) {
            // перенесли трек сверху вниз через текущий playing item
            result = currentPlaying - 1;
        } else if (to < from && currentPlaying < from && currentPlaying >= to) {
            // перенесли трек снизу вверх через текущий playing item
            result = currentPlaying + 1;
        } else {
            result = currentPlaying;
        }
        return result;
    }

    @Override
    public void drop(int from, int to) {
        MainActivity activity = getMainActivity();
        Audio audio;
        // Only when the adapter shows the playing playlist must the service, controls and stored
        // index follow the move.
        boolean sameList = PlaylistUtils.isSameList(PlayingService.playlist, adapter.items);
        if (sameList) {
            audio = (Audio) adapter.getAudio(from);
            // Removing first shifts later items up, so inserting at `to` leaves the item at final
            // index `to` in either direction. Example: [A,B,C,D] 0→2 becomes [B,C,A,D].
            adapter.items.remove(from);
            adapter.items.add(to, audio);
            // Computed before setPlaylist, while currentIndex still refers to the old order.
            int correctedPosition = adjustDropPosition(from, to);
            PlayingService.setPlaylist(adapter.items, correctedPosition);
            activity.playbackControls.setCurrentIndex(correctedPosition);
            adapter.setPlayingPosition(correctedPosition);
            // The "index" preference is written only when the corrected position differs from
            // currentIndex as read after setPlaylist.
            if (correctedPosition != PlayingService.currentIndex) {
                SettingsFragment.getPreferences().edit().putInt("index", correctedPosition).apply();
            }
            adapter.notifyDataSetChanged();
        } else {
            audio = (Audio) adapter.getAudio(from);
            adapter.items.remove(from);
            adapter.items.add(to, audio);
            adapter.notifyDataSetChanged();
        }
        onTrackMoved(from, to, sameList);
    }

    @Override
    public void remove(int which) {
    }

    @Override
    public boolean closeSearchIfOpen() {
        if (!isLoadingData()) {
            if (searchActive) {
                MainActivity activity = getMainActivity();
                boolean isPlaying = false;
                Audio playing = null;
                // Captures the playing Audio from the filtered items before dismissSearch replaces
                // them. The size check guards the index against a shorter filtered list.
                if (adapter != null && adapter.items != null && adapter.items.size() > PlayingService.currentIndex && PlaylistUtils.isSameList(adapter.items, PlayingService.playlist)) {
                    playing = (Audio) adapter.getAudio(PlayingService.currentIndex);
                    isPlaying = true;
                }
                dismissSearch();
                // найдем в оригинальном аудио
                // добавим в плейлист и активируем
                if (isPlaying) {
                    int originalIndex = -1;
                    // Searches the items present after dismissSearch by equals. originalIndex
                    // stays -1 if the track is not there, and then the playlist is left as it was.
                    int cnt = adapter.items.size();
                    for (int i = 0; i < cnt; i++) {
                        if (((Audio) adapter.getAudio(i)).equals(playing)) {
                            originalIndex = i;
                            break;
                        }
                    }
                    // нашли оригинальный плейлист, попробуем в нем активировать
                    if (originalIndex >= 0) {
                        // The index found in adapter.items is used as the index into originalList.
                        PlayingService.setPlaylist(originalList, originalIndex);
                        activity.playbackControls.setPlaylist(originalList, originalIndex, PlaylistUtils.getListIcon(listType), false);
                        adapter.setPlayingPath(playing.getPath(), originalIndex);
                        adapter.notifyDataSetChanged();
                        SharedPreferences prefs = SettingsFragment.getPreferences();
                        // Clears the stored query for the active search source: source 1 uses
                        // "search_phone", 2 uses "search_vk", anything else "search_cloud".
                        int source = PlaylistUtils.getSearchSource(prefs);
                        if (source == 1) {
                            prefs.edit().putString("search_phone", "").commit();
                        } else if (source == 2) {
                            prefs.edit().putString("search_vk", "").commit();
                        } else {
                            prefs.edit().putString("search_cloud", "").commit();
                        }
                        // сделаем setSelection позже
                        final int selectedIndex = originalIndex;
                        // Posted so the selection is applied after the list has laid out its new
                        // items.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(selectedIndex);
                            }
                        });
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses return false to keep the empty view hidden when nothing matches.
     */
    protected boolean shouldShowEmptyHint() {
        return true;
    }

    @Override
    protected void onSearchQuery(String q) {
        // Does nothing until originalList is loaded and the fragment is attached.
        if (originalList != null && adapter != null && !isDetached() && isAdded()) {
            ArrayList filteredList = new ArrayList();
            // Matching is a case-insensitive substring test on title or artist, so "beat" matches
            // artist "The Beatles". The query is lowercased but not trimmed, so surrounding spaces
            // take part in matching.
            q = q.toLowerCase();
            if (q.trim().length() < 1) {
                // A blank query uses originalList itself rather than a filtered copy.
                filteredList = originalList;
            } else {
                for (Audio audio : (ArrayList<Audio>) originalList) {
                    if (audio.getTitle().toLowerCase().contains(q) || audio.getArtist().toLowerCase().contains(q)) {
                        filteredList.add(audio);
                    }
                }
            }
            adapter.setItems(filteredList);
            if (filteredList.size() > 0) {
                emptyView.hide();
            } else if (shouldShowEmptyHint()) {
                // No results with a blank query means the source list is empty, so the default
                // subtitle is shown. Otherwise the user is asked to change the query.
                if (q.trim().length() == 0) {
                    emptyView.setText(getString(R.string.nothing_found));
                    emptyView.setSubtitle(buildSearchArguments());
                } else {
                    emptyView.setText(getString(R.string.nothing_found));
                    emptyView.setSubtitle(getString(R.string.try_to_change_searchq));
                }
                emptyView.show();
            }
        }
    }

    protected boolean isActionModeActive() {
        return actionMode != null;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // The first long click starts the action mode with one track checked. Later long clicks
        // toggle rows. Returning true consumes the event so onItemClick does not also fire.
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(this);
            actionMode.setTitle(getString(R.string.tracks) + ": 1");
            adapter.setChecked(position, view);
        } else {
            toggleSelection(view, position);
        }
        return true;
    }

    protected abstract int getActionMenuResId();

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(getActionMenuResId(), menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Acts only when the checked array lines up with the current items. Otherwise it returns
        // false and leaves the mode open. Finishing afterwards clears the selection through
        // onDestroyActionMode.
        boolean[] checkedPositions = adapter.getCheckedPositions();
        if (adapter.items.size() == checkedPositions.length) {
            onSelectionAction(menuItem, checkedPositions);
            actionMode.finish();
            return true;
        } else {
            return false;
        }
    }

    protected abstract void onSelectionAction(MenuItem menuItem, boolean[] checkedPositions);

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        if (adapter != null) {
            adapter.clearSelection();
        }
        // Nulling the mode makes the next long click start a fresh action mode, and makes clicks
        // play tracks again.
        this.actionMode = null;
    }

    protected abstract void refreshAdapter();

    /**
     * Reads from the service playlist, not the adapter, so the index must be valid there.
     */
    protected String getTrackPath(int index) {
        return ((Audio) PlayingService.playlist.get(index)).getPath();
    }

    protected void scrollToPlaying(boolean anim) {
        int index = PlayingService.getCurrentIndex();
        updateSelection(anim, index);
    }

    /**
     * Maps a playlist index to a list row. It is the identity here, and subclasses can override it
     * when rows and indices differ.
     */
    protected int getScrollPosition(int index) {
        return index;
    }

    protected void updateSelection(boolean anim, int index) {
        // If the adapter shows the playing playlist, the playing row is marked by path. Otherwise
        // the mark is cleared with a null path.
        if (adapter != null && PlayingService.playlist.size() > index) {
            if (PlaylistUtils.isSameList(PlayingService.playlist, adapter.items)) {
                adapter.setPlayingPath(getTrackPath(index), index);
                if (anim && autoScroll) {
                    final int scrollTo = getScrollPosition(index);
                    // Jumps when the target is more than 8 rows from both visible ends, and
                    // smooth-scrolls otherwise. Example: visible 0–10, target 30 jumps, target 15
                    // smooth-scrolls.
                    if (Math.abs(listView.getFirstVisiblePosition() - scrollTo) > 8 &&
                            Math.abs(listView.getLastVisiblePosition() - scrollTo) > 8) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(scrollTo);
                            }
                        });
                    } else {
                        listView.smoothScrollToPosition(scrollTo);
                    }
                }
            } else {
                adapter.setPlayingPath(null, index);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unanimated jump to the playing row, only when this list is the one playing.
     */
    protected void selectPlayingTrack() {
        int index = PlayingService.getCurrentIndex();
        if (adapter != null && index < PlayingService.playlist.size() && PlaylistUtils.isSameList(adapter.items, PlayingService.playlist)) {
            listView.setSelection(getScrollPosition(index));
        }
    }

    public void removeTrack(MainActivity activity, int index) {
        removeTrackUpdatingPlayer(activity, index, PlaylistUtils.isSameList(PlayingService.playlist, adapter.items));
    }

    public String getPlayingTrackPath() {
        int currentTrack = PlayingService.getCurrentIndex();
        // Returns null when there is no playlist or the current index is out of range.
        return PlayingService.playlist != null &&
                currentTrack >= 0 &&
                PlayingService.playlist.size() > currentTrack ? ((Audio) PlayingService.playlist.get(currentTrack)).getPath() : null;
    }

    /**
     * @param checkedPositions - выделенные позиции
     */
    protected void removeSelected(boolean[] checkedPositions) {
        // при удалении надо сместить выше
        removeSelectedTracks(getMainActivity(), checkedPositions, PlaylistUtils.isSameList(adapter.items, PlayingService.playlist));
    }

    /**
     * Walks checked flags in original order. Each removal shifts later items up, so p = i −
     * removed gives the current index. Example: [A,B,C,D,E], checked 1 and 3, active 4: B is
     * removed (active 3), then D at p=2 (active 2), leaving [A,C,E] with E still active.
     */
    public void removeSelectedTracks(MainActivity activity, boolean[] checkedPositions, boolean ifSelected) {
        int activeTrack = PlayingService.currentIndex;
        boolean removePlaying = false;
        int cnt = checkedPositions.length;
        int removed = 0;
        for (int i = 0; i < cnt; i++) {
            if (checkedPositions[i]) {
                int p = i - removed;
                if (activeTrack == p) {
                    removePlaying = true;
                }
                if (p < activeTrack) {
                    activeTrack--;
                } else if (activeTrack == adapter.items.size() - 1 && activeTrack != 0) {
                    activeTrack--;
                }
                adapter.items.remove(p);
                removed++;
            }
        }
        // ifSelected means this list is the playing one. Removing the playing track restarts
        // playback at the adjusted index; otherwise only the service playlist is replaced.
        if (ifSelected) {
            if (removePlaying) {
                activity.playTracks(adapter.items, activeTrack);
            } else {
                PlayingService.setPlaylist(adapter.items, activeTrack);
            }
            activity.playbackControls.setCurrentIndex(activeTrack);
            adapter.setPlayingPosition(activeTrack);
        }
        adapter.notifyDataSetChanged();
    }

    protected void removeTrackUpdatingPlayer(
            MainActivity activity,
            int index,
            boolean isSameList) {
        // Single-item version of the index adjustment. Example: size 5, active 4, remove 2 gives
        // active 3, the same track. Remove 4 gives active 3, and playback restarts there.
        if (isSameList) {
            boolean removingPlayingTrack;
            int activeTrack = PlayingService.currentIndex;
            removingPlayingTrack = activeTrack == index;
            if (index < activeTrack) {
                activeTrack--;
            } else if (activeTrack == adapter.items.size() - 1 && activeTrack != 0) {
                activeTrack--;
            }
            adapter.items.remove(index);
            if (removingPlayingTrack) {
                activity.playTracks(adapter.items, activeTrack);
            } else {
                PlayingService.setPlaylist(adapter.items, activeTrack);
            }
            activity.playbackControls.setCurrentIndex(activeTrack);
            adapter.setPlayingPosition(activeTrack);
            adapter.notifyDataSetChanged();
        } else {
            adapter.items.remove(index);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackChanged(int id) {
        // Track changes arriving while data loads are ignored. Otherwise the list scrolls to the
        // new track with animation.
        if (!isLoadingData()) {
            updateSelection(true, PlayingService.getCurrentIndex());
        }
    }

    @Override
    public boolean onTrackRemoved(int id, int flags, boolean isPlaying) {
        // Reacts only to removals whose flags match this list kind's selection. It returns true
        // only when the row was removed here.
        if (listType != null && listType.selection == flags && adapter != null) {
            // идет удаление
            if (listType.isSaved) {
                if (adapter.getCount() > id) {
                    // Compares the service playlist with originalList, not the possibly filtered
                    // adapter items.
                    boolean isSameList = PlaylistUtils.isSameList(PlayingService.playlist, originalList);
                    // A track that is playing in this same list is not removed, and false is
                    // returned.
                    if (isPlaying && isSameList) {
                        return false;
                    } else {
                        removeTrackUpdatingPlayer(getMainActivity(), id, isSameList);
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                adapter.notifyDataSetChanged();
                return false;
            }
        }
        return false;
    }

    @Override
    public void onColorFilterChanged(ColorFilter c) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            emptyView.setColorFilter(c);
        }
        if (dragController != null) {
            dragController.d(AppConstants.DRAG_BACKGROUND);
        }
        applyColorFilter(c);
    }

    protected void showLyrics(int position) {
        // The shared DataStore is reset before the lyrics dialog opens.
        ru.landaria.player.Datas.DataStore.getInstance().reset();
        LyricsDialog.newInstance((Audio) adapter.getAudio(position), position, true).show(getActivity().getSupportFragmentManager(), "LyricsDialog");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start only records that it happened. Later starts, when returning to the
        // fragment, jump to the playing track without animation.
        if (resumed) {
            scrollToPlaying(false);
        } else {
            resumed = true;
        }
    }

    protected void applyTitleAndIcon() {
        int iconResId = PlaylistUtils.getIconResId(listType);
        setupSearchActionBar(title, iconResId);
    }

    private void toggleSelection(View view, int position) {
        adapter.toggleChecked(position, view);
        int count = adapter.getCheckedCount();
        // Unchecking the last row finishes the mode, which clears state through
        // onDestroyActionMode.
        if (count <= 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(getString(R.string.tracks) + ": " + String.valueOf(count));
        }
    }

    @Override
    public void onPlayTrack(int position) {
        playTrack(position, false);
    }

    private void playTrack(final int position, boolean prepareMyMusic) {
        final MainActivity activity = getMainActivity();
        int playing = PlayingService.getCurrentIndex();
        // Tapping the row that is already playing, at the same index and with an equal Audio,
        // toggles pause and play instead of restarting.
        if (playing == position && PlayingService.playlist != null &&
                PlayingService.playlist.size() > playing &&
                ((Audio) adapter.items.get(position)).equals(PlayingService.playlist.get(playing))) {
            activity.togglePlayback();
        } else {
            PlayingService.forceReload = true;
            // Computed before playTracks replaces the service playlist, so it reflects whether
            // this list was already playing.
            boolean isSame = PlaylistUtils.isSameList(adapter.items, PlayingService.playlist);
            activity.playTracks(adapter.items, position);
            activity.playbackControls.setPlaylist(adapter.items, position, getIconResId(), isSame);
            hideSearchKeyboard();
            refreshAdapter();
            // Only item clicks pass prepareMyMusic. On the first such click ever, after 150 ms,
            // wasClicked is set and the panel's first-track callback runs.
            if (prepareMyMusic && !wasClicked) {
                new Handler().postDelayed(
                        new Runnable() {

                            public void run() {
                                wasClicked = true;
                                activity.playerPanel.onFirstTrackClicked();
                            }
                        }, 150);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // While the action mode is open, a tap changes selection instead of playing.
        if (actionMode == null) {
            playTrack(position, true);
        } else {
            toggleSelection(view, position);
        }
    }

    protected abstract int getIconResId();

    /**
     * Hook for loaded items. onSearchStateChanged also feeds it the preview tracks.
     */
    protected void onItemsLoaded(ArrayList items) {

    }

    @Override
    public void onSearchStateChanged(Boolean shown, Boolean dimmed) {
        if (shown != null) {
            if (shown) {
                if (adapter == null || adapter.getItemCount() < EMPTY_LIST_HINT_LIMIT) {
                    emptyHintShown = true;
                    emptyView.hide();
                    ArrayList<Audio> preview = getPreviewTracks();
                    onItemsLoaded(preview);
                }
            } else {
                if (emptyHintShown) {
                    reapplySearch();
                }
            }
        }
        if (dimmed != null) {
            if (dimmed) {
                // Dimming pre-selects up to 3 visible rows after the first visible one. The first
                // onItemLongClick starts the action mode, and later calls toggle rows.
                if (adapter != null && adapter.getItemCount() >= EMPTY_LIST_HINT_LIMIT) {
                    if (listView != null) {
                        int cnt = EMPTY_LIST_HINT_LIMIT - 1;
                        int firstVisible = listView.getFirstVisiblePosition();
                        int lastVisible = listView.getLastVisiblePosition();
                        // getChildAt counts from the first visible row, so child `count` is
                        // position firstVisible + count. Example: visible 10–20 selects 11, 12 and
                        // 13; the last visible row is never selected.
                        for (int position = firstVisible + 1, count = 1; position < lastVisible && count <= cnt; position++, count++) {
                            View view = listView.getChildAt(count);
                            if (view != null) {
                                onItemLongClick(null, view, position, 0);
                            }
                        }
                    }
                }
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                    // onDestroyActionMode also clears actionMode, so this assignment only repeats
                    // that.
                    actionMode = null;
                }
            }
        }
    }

    protected void reapplySearch() {
        // Re-runs filtering with the current query, replacing any preview tracks.
        onSearchQuery(getSearchQuery());
    }

    private ArrayList<Audio> getPreviewTracks() {
        // Pads the list with placeholder tracks up to the limit. Example: 1 track gets 3
        // placeholders, making 4 items.
        ArrayList<Audio> list = DownloadPathUtils.getTracks(getActivity());
        int playingCnt = list.size();
        if (playingCnt < EMPTY_LIST_HINT_LIMIT) {
            for (int i = 0; i < EMPTY_LIST_HINT_LIMIT - playingCnt; i++) {
                list.add(new Audio("Artist", "Title", "", ""));
            }
        }
        return list;
    }
}
