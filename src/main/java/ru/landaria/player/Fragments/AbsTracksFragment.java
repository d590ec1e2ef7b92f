/*
 * Base for fragments that show a list of tracks through an AudioListAdapter held in listSource,
 * and link that list to the static playback state in PlayingService. The list's section, title and
 * search text come from an AbsStateData passed in the "extra.state" argument. A tap either plays
 * from the service queue, when the list shown is the one playing, or hands the adapter's list to
 * MainActivity. A long press opens a support ActionMode for picking several rows. Drag sorting,
 * removal and search filtering all edit the adapter's items in place. When those items equal
 * PlayingService.playlist, each edit also recomputes the current index so the same track keeps
 * playing.
 */
package ru.landaria.player.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.popup.TrackSource;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.adapters.AudioListAdapter;
import ru.landaria.player.utils.ColorUtils;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.TrackFiles;
import ru.landaria.player.Views.ErrorView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbsTracksFragment extends AbsListFragment implements
        ActionMode.Callback,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        DragSortListView.DragSortListener, TrackSource {
    /**
     * The unfiltered tracks, stored as Audio objects in a raw list and cast on read. onSearchQuery
     * filters from it into the adapter, and isSectionVisible and jumpToPlayingTrack compare it
     * with PlayingService.playlist.
     */
    public ArrayList allTracks;
    /**
     * Set when setFlags swaps in dummy rows. Afterwards, setFlags with false re-runs the current
     * search so the real filtered tracks replace them.
     */
    protected boolean placeholderShown = false;
    /**
     * Non-null while selection mode is open; onDestroyActionMode sets it back to null. Taps check
     * it to decide between playing a track and toggling a row.
     */
    public ActionMode actionMode;
    /**
     * Its search field is rewritten by onSearchQuery and put back into the arguments by
     * saveSearchText, so a query typed once survives recreation of the fragment.
     */
    public AbsStateData stateData;
    protected boolean animateOnStart;
    private boolean reloadOnStart;
    // управление drag'n'drop сортировкой
    private DragSortController dragController;
    /**
     * When true, no long-press hint bubble follows a tap; startPlayback sets it after the first
     * hint.
     */
    private boolean clickHintShown;
    /**
     * скроллить ли до текущего трека
     */
    private boolean scrollToCurrent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments must carry an AbsStateData under "extra.state"; most methods below use
        // stateData without a null check.
        super.onCreate(savedInstanceState);
        stateData = getArguments().getParcelable("extra.state");
        // On the first start after MainActivity is created, onStart() skips the refresh; later
        // starts do it.
        reloadOnStart = !MainActivity.justCreated;
    }

    /**
     * Nothing is added to the bundle here; the query is kept by saveSearchText, which writes
     * stateData into the arguments instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_with_controlls;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // getString and getActivity below need the fragment to be attached.
        if (isAdded()) {
            menuInflater.inflate(R.menu.bar_help, menu);

            // The playlist check below dereferences stateData, so it is reread from the arguments
            // if it is still unset.
            if (stateData == null) {
                stateData = getArguments().getParcelable("extra.state");
            }

            // The drag toggle exists only for playlist-like lists. Its title and icon show the
            // current drag state, and selecting it calls invalidateOptionsMenu so this method runs
            // again with the new state.
            if (ItemList.isPlaylistLike(stateData.list)) {
                MenuItem enableDrag;
                if (dragController == null) {
                    enableDrag = menu.add(0, R.id.itemEnableDrag, 0, getString(R.string.tap_to_drag));
                } else {
                    enableDrag = menu.add(0, R.id.itemEnableDrag, 0, getString(R.string.tap_to_disable_drag));
                }

                // While searching, the toggle goes to the overflow menu without an icon; otherwise
                // it stays in the action bar.
                if (!searchActive) {
                    enableDrag.setIcon(
                            ResourceUtils.getDrawableOrNull(
                                    dragController == null
                                            ? R.attr.action_bar_icon_drag
                                            : R.attr.action_bar_icon_drag_active,
                                    getActivity()));
                    enableDrag.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    enableDrag.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }
    }

    public boolean isPlayingList() {
        return isSamePlaying();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Playlist-like lists get the showcase variant that also explains dragging.
        if (id == R.id.itemHelp) {
            getMainActivity().showShowCase(
                    ItemList.isPlaylistLike(stateData.list)
                            ? ShowCaseDialog.ShowCaseMode.StartUpListAndDrag
                            : ShowCaseDialog.ShowCaseMode.StartUpList);
            return true;
        }
        else if (id == R.id.itemEnableDrag) {
            // The menu is rebuilt after toggling so the drag item's title and icon match the new
            // controller state.
            toggleDragSort();
            getActivity().invalidateOptionsMenu();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        applyStateTitle();

        final MainActivity mainActivity = getMainActivity();
        // Pull-to-refresh is bound to the activity only when this fragment is the visible one in
        // its host.
        if (isFragmentVisibleInHost()) {
            mainActivity.attachPullToRefresh(this, pullToRefresh);
        }

        SharedPreferences prefs = App.getPreferences();
        // The "scrollitem" preference, true by default, decides whether scrollToPlayingPosition
        // really scrolls.
        scrollToCurrent = prefs.getBoolean("scrollitem", true);
        // With "wasClicked" defaulting to true, the hint stays off unless that preference was
        // stored as false; non-flat themes never get it.
        clickHintShown = prefs.getBoolean("wasClicked", true)
                || !App.getInstance().isFlatTheme();

        if (listSource != null)
            ((AudioListAdapter)listSource).notifyDataSetChanged();

        // восстанавливаем сохранённый поисковый запрос
        final String query = stateData.search;
        // A restored query both reopens the search field with its text and filters the list right
        // away.
        if (!TrackFiles.isBlank(query)) {
            startSearchWithText(query);
            onSearchQuery(query);
        }

        // The drag showcase is tried only on a fresh creation, not after a restore.
        if (savedInstanceState == null)
            showDragShowCase();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the mode with the view lets onDestroyActionMode clear the adapter's selection
        // and null actionMode.
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * Hook: when it returns false, an empty search result leaves the empty-state view untouched.
     */
    protected boolean showEmptyOnFilter() {
        return true;
    }

    @Override
    public void onFinished() {
        if (listSource != null)
            ((AudioListAdapter)listSource).notifyDataSetChanged();
    }

    /**
     * Nothing happens while dragging; the list is reordered only in drop.
     */
    @Override
    public void drag(int from, int to) {

    }

    /**
     * Reorders the adapter's items when a drag ends. The equality with the service queue is
     * checked before the move, so it tells whether the list shown was the playing one. In that
     * case the playing index is moved with the rows, persisted under "index" when it changed, and
     * the playback screen is scrolled to it.
     */
    @Override
    public void drop(int from, int to) {
        final MainActivity act = getMainActivity();
        final boolean isEquals = PlayerUtils.areListsEqual(PlayingService.playlist, ((AudioListAdapter)listSource).items);
        if (isEquals)
        {
            // Removing at from and then inserting at to leaves the dragged track at index to of
            // the final list.
            Audio item = (Audio) ((AudioListAdapter)listSource).getItemAt(from);
            ((AudioListAdapter)listSource).items.remove(from);
            ((AudioListAdapter)listSource).items.add(to, item);

            // For example, with track 2 playing and a move from 5 to 1, track 2 shifts down one
            // row and the index becomes 3.
            int newIndex = computeMovedPlayingIndex(from, to);
            if (newIndex != PlayingService.getCurrentIndex()) {
                App.getPreferences().edit().putInt("index", newIndex).apply();
            }
            PlayingService.currentIndex = newIndex;

            ((AudioListAdapter)listSource).notifyDataSetChanged();
            if (act.playbackFragment != null)
                act.playbackFragment.scrollToTrack(newIndex);
        }
        else {
            Audio item = (Audio) ((AudioListAdapter)listSource).getItemAt(from);
            ((AudioListAdapter)listSource).items.remove(from);
            ((AudioListAdapter)listSource).items.add(to, item);
            ((AudioListAdapter)listSource).notifyDataSetChanged();
        }
        // The third argument says whether the reordered list was the playing queue.
        onItemMoved(from, to, isEquals);
    }

    protected void onItemMoved(int from, int to, boolean wasPlaying) {}

    /**
     * Drag-to-remove is switched off in enableDragSort, so this callback has nothing to do.
     */
    @Override
    public void remove(int which) {
    }

    /**
     * Plays the given row without the tap hint, because click is false.
     */
    @Override
    public void onItemChanged(final int postion) {
        startPlayback(postion, false);
    }

    @Override
    public void onItemClick(final AdapterView<?> arg0, final View arg1,
                            final int arg2, final long arg3) {
        // Outside selection mode a tap plays the row; inside it, the tap toggles the row's
        // selection.
        if (actionMode == null)
            startPlayback(arg2, true);
        else
            updateSelection(arg1, arg2);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapter,
                                   final View view, final int position, final long id) {
        // The first long press opens selection mode with this row as the only pick, so the title
        // starts at a count of 1. Later long presses toggle rows like taps. setFlags also calls
        // this with a null adapter and id 0, neither of which is read.
        if (actionMode == null) {
            actionMode = getMainActivity().startSupportActionMode(this);
            actionMode.setTitle(getString(R.string.tracks) + ": 1");

            ((AudioListAdapter)listSource).startSelection(position, view);
            return true;
        }
        else {
            updateSelection(view, position);
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The selection menu comes from the subclass; the queue items are added only when this
        // list's section is the playing one.
        mode.getMenuInflater().inflate(getMenuResId(), menu);

        final MainActivity mainActivity = getMainActivity();

        // пункты очереди имеют смысл только для раздела, который сейчас играет
        if (PlayingService.state.list.section == stateData.list
                .section) {
            menu.add(0, R.id.itemPlayNext, 0, R.string.play_next);
            menu.add(0, R.id.itemPlayLater, 0, R.string.play_later);
        }
        mainActivity.tintActionMode(mode);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        return true;
    }

    /**
     * Runs a selection-menu command on the rows marked in checkedState. Subclasses extend it with
     * their own ids. This base version returns true for any id, so onActionItemClicked then closes
     * the mode.
     */
    protected boolean onSelectedAction(final int idx, final boolean[] checkedState) {
        switch (idx) {
            case R.id.itemPlayNext:
                getMainActivity()
                        .playNext(filterByMask(checkedState, ((AudioListAdapter)listSource).items));
                break;
            case R.id.itemPlayLater:
                getMainActivity()
                        .playLater(filterByMask(checkedState, ((AudioListAdapter)listSource).items));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        // The mask is used only when it has one entry per item; otherwise the command is ignored
        // and the mode stays open.
        final boolean[] checkedState = ((AudioListAdapter)listSource).getSelection();
        if (checkedState != null
                && ((AudioListAdapter)listSource).items.size() == checkedState.length) {

            boolean processed = onSelectedAction(item.getItemId(), checkedState);
            if (processed) {
                mode.finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Decided by AbsStateData.equals against the service's state, not by comparing track lists.
     */
    protected boolean isSamePlaying() {
        return stateData.equals(PlayingService.state);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The adapter may already be gone when the mode ends after its view.
        if (listSource != null) {
            ((AudioListAdapter)listSource).endSelection();
        }
        actionMode = null;
    }

    /**
     * Each playback update re-checks the playing row, but only when no reload is pending. It
     * passes true, so the list may also scroll if the preference allows.
     */
    @Override
    public void onProgress(final int position) {
        if (!shouldReload())
            scrollToPlayingPosition(true, PlayingService.getCurrentIndex());
    }

    /**
     * Returns true only when it removed the track at position. That happens for saved lists when
     * position is in range and either playing is false or allTracks is not the playing queue. In
     * every other case it just redraws the rows and returns false.
     */
    @Override
    public boolean isSectionVisible(final int position,
                                    final ListSection section, final boolean playing) {
        if (stateData == null
                || stateData.list.section != section || listSource == null)
            return false;

        if (stateData.list.isSavedAny()) {
            if (((AudioListAdapter)listSource).getCount() > position) {
                final boolean areListsSame = PlayerUtils.areListsEqual(
                        PlayingService.playlist, allTracks);
                if (!playing || !areListsSame) {
                    removeTrackAt(getMainActivity(), position, areListsSame);
                    return true;
                }
                else {
                    ((AudioListAdapter)listSource).notifyDataSetChanged();
                    return false;
                }
            }
        }
        ((AudioListAdapter)listSource).notifyDataSetChanged();
        return false;
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        super.onColorFilterChanged(colorFilter);

        if (listSource != null)
            ((AudioListAdapter)listSource).notifyDataSetChanged();

        if (dragController != null)
            applyDragHighlight(dragController);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logInfo("fragment: onStart, it was called before? = " + reloadOnStart);
        if (reloadOnStart)
            refreshPlayingPosition(false);
        else
            reloadOnStart = true;
    }

    @Override
    protected void initViews(View rootView, Bundle args) {
        super.initViews(rootView, args);

        setupListViews(rootView);
    }

    @Override
    protected void saveSearchText(Bundle state) {
        getArguments().putParcelable("extra.state", stateData);
    }

    @Override
    protected String restoreSearchText(Bundle state) {
        return stateData.search;
    }

    @Override
    public void setFlags(Boolean addToFavorites, Boolean showContextMenu) {
        if (addToFavorites != null) {
            if (addToFavorites) {
                if (listSource == null
                        || ((AudioListAdapter)listSource).getDataCount() < 4) {
                    placeholderShown = true;
                    emptyLayout.hide();

                    final ArrayList tracksPlaceholder = createPlaceholderList();
                    setTracks(tracksPlaceholder);
                }
            } else {
                if (placeholderShown) {
                    reapplySearchText();
                }
            }
        }

        if (showContextMenu != null) {
            if (showContextMenu) {
                if (listSource != null && ((AudioListAdapter)listSource).getDataCount() >= 4) {
                    if (listView != null) {
                        // Position i pairs with child j, since child 0 is the first visible row.
                        // For example, with rows 0 to 8 visible, positions 1, 2 and 3 are
                        // long-pressed: the first opens the mode and the other two add to it, so
                        // the title ends at 3.
                        final int first = listView.getFirstVisiblePosition();
                        final int last = listView.getLastVisiblePosition();
                        // выделяем до трёх видимых элементов после первого
                        for (int i = first + 1, j = 1; i < last && j <= 3; i++, j++) {
                            final View view = listView.getChildAt(j);
                            if (view != null) {
                                onItemLongClick(null, view, i, 0);
                            }
                        }
                    }
                }
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
            }
        }
    }

    protected void applyStateTitle() {
        // The title icon is chosen by the list type.
        final int titleIcon = PlayerUtils.getMenuIconAttr(stateData.list);
        setTitle(stateData.getTitle2(), titleIcon);
    }

    /**
     * Filters allTracks into the adapter by a case-insensitive substring match on artist or title.
     * It does nothing until tracks and adapter exist or while a reload is pending. The raw query
     * is stored in stateData before it is trimmed and lowercased, so the saved text keeps its
     * case. For example, "  beat " matches an artist "The Beats".
     */
    @Override
    protected void onSearchQuery(String query) {
        if (allTracks != null && listSource != null && !shouldReload()) {
            stateData.search = query;
            ArrayList tracks2 = new ArrayList();

            query = query == null ? "" : query.toLowerCase().trim();

            // An empty query shows allTracks itself, not a copy.
            if (TextUtils.isEmpty(query))
                tracks2 = allTracks;
            else
                for (Object old : allTracks) {
                    final Audio audio = (Audio) old;
                    if (audio.getArtist().toLowerCase().contains(query)
                            || audio.getTitle().toLowerCase()
                            .contains(query)) {
                        tracks2.add(audio);
                    }
                }

            ((AudioListAdapter)listSource).setItems(tracks2);

            // Both empty cases share a title; the subtitle is the subclass's empty text when there
            // was no query, and a hint to change the query otherwise.
            if (tracks2.size() > 0) {
                emptyLayout.hide();
            }
            else if (showEmptyOnFilter()) {
                if (TextUtils.isEmpty(query)) {
                    emptyLayout.setTitle(getString(R.string.nothing_found));
                    emptyLayout.setSubtitle(getEmptySubtitle());
                }
                else {
                    emptyLayout.setTitle(getString(R.string.nothing_found));
                    emptyLayout.setSubtitle(getString(R.string.try_to_change_searchq));
                }
                emptyLayout.showGenericError();
            }
        }
    }

    protected void reapplySearchText() {
        onSearchQuery(getSearchText());
    }

    /**
     * The old controller's sorting is switched off before it is replaced. Disabling returns null,
     * which marks drag sorting as off.
     */
    protected void toggleDragSort() {
        if (dragController != null) {
            dragController.setSortEnabled(false);
        }
        dragController = enableDragSort(dragController == null, (DragSortListView) listView,
                (AudioListAdapter) listSource, this, R.id.imageIcon);
    }

    /**
     * Turns drag sorting on or off for a list and returns the new controller, or null when
     * disabling. The controller starts drags from the child view with iconId, acts as the
     * float-view manager and touch listener, and cannot remove rows. The adapter switches to
     * compact mode while sorting is on.
     */
    public static DragSortController enableDragSort(boolean enable, DragSortListView listView,
                                   AudioListAdapter adapter, DragSortListView.DragSortListener dragListener, int iconId) {
        DragSortController controller = null;

        if (enable) {
            controller = new DragSortController(listView, iconId,
                    0, 0, 0, 0);

            controller.setRemoveEnabled(false);
            listView.setDragEnabled(true);

            listView.setFloatViewManager(controller);
            listView.setOnTouchListener(controller);
            controller.setSortEnabled(true);

            applyDragHighlight(controller);

            listView.setDragSortListener(dragListener);
            listView.setDragScrollProfile(createDragScrollProfile());

            if (adapter != null)
                adapter.setCompactMode(true);
        } else {
            listView.setDragEnabled(false);
            listView.setDragSortListener(null);
            if (adapter != null)
                adapter.setCompactMode(false);
        }
        return controller;
    }

    /**
     * The speed grows with w up to a cap of 2.8. For example, w of 0.5 gives 0.5, while w above
     * 0.75 gives 40000, which is cut to 2.8.
     */
    private static DragSortListView.DragScrollProfile createDragScrollProfile() {
        return new DragSortListView.DragScrollProfile() {
            @Override
            public float getSpeed(float w, long t) {
                float speed = w > 0.75f ? 40000f : w;
                if (speed >= 2.8f) {
                    speed = 2.8f;
                }
                return speed;
            }
        };
    }

    /**
     * Toggles one row. When no rows remain selected, the mode closes; otherwise the title shows
     * the new count.
     */
    private void updateSelection(View view, int position) {
        ((AudioListAdapter)listSource).toggleSelection(position, view);

        final int selectedCount = ((AudioListAdapter)listSource).getSelectedCount();
        if (selectedCount <= 0) {
            // выбранных элементов не осталось, выходим из режима выбора
            actionMode.finish();
        }
        else {
            actionMode.setTitle(getString(R.string.tracks) + ": "
                    + String.valueOf(selectedCount));
        }
    }

    /**
     * Tapping the playing row is passed to the activity instead of restarting it. When this list
     * is the playing one, the tapped track is looked up in the service queue: the same index is
     * tried first, then indexOf, which finds the first equal track. For example, if a search shows
     * 3 of 10 tracks and filtered row 1 is queue item 6, playback jumps to 6. If the track is not
     * found there, the adapter's current rows, filtered or not, become the new playing list
     * starting at arg2.
     */
    private void startPlayback(final int arg2, final boolean click) {
        final MainActivity activity = getMainActivity();

        final AudioListAdapter adapter = ((AudioListAdapter)listSource);
        if (adapter.isPlayingAt(arg2)) {
            activity.onCurrentTrackClicked();
            return;
        }

        final boolean isSameCurrent = isSamePlaying();
        Audio selected = (Audio) adapter.getItemAt(arg2);
        int position = -1;

        // если играет этот же список, ищем выбранный трек в очереди сервиса
        if (isSameCurrent) {
            if (arg2 < PlayingService.playlist.size() &&
                    PlayingService.playlist.get(arg2).equals(selected)) {
                position = arg2;
            } else {
                position = PlayingService.playlist.indexOf(selected);
            }
        }

        if (position >= 0) {
            PlayingService.isPlaying = true;
            activity.playAt(position);
        } else
            activity.setPlayingList(adapter.items, arg2, false,
                    stateData, true, true);

        onPlaybackStarted();
        // показываем подсказку о долгом нажатии на трек
        if (click && !clickHintShown && !activity.hintsSuppressed) {
            if (activity.playbackFragment != null) {
                App.getPreferences().edit().putBoolean("wasClicked", true).apply();
                activity.hintsSuppressed = true;
            }
            clickHintShown = true;
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.hintBubble.show();
                }
            }, 150);
        }
    }

    @Override
    public boolean isReady() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            return true;
        }
        return super.isReady();
    }

    /**
     * Scrolls only when the adapter shows the playing queue, fromOnStart is true and the
     * "scrollitem" preference is on. Rows are redrawn in every case except the early return for a
     * missing adapter or an index past the end of the queue.
     */
    protected void scrollToPlayingPosition(final boolean fromOnStart,
                                           final int position) {
        if (listSource == null || PlayingService.playlist.size() <= position) {
            return;
        }

        if (((AudioListAdapter)listSource).getCount() == 0
                || !PlayerUtils.areListsEqual(PlayingService.playlist,
                ((AudioListAdapter)listSource).items)) {
            AppLog.logInfo("playback: doesn't scroll to item, because it is not a current list!");
        }
        else {
            AppLog.logInfo("playback: scroll to current item in list, index = " + position
                    + " withScroll = " + fromOnStart);
            if (fromOnStart && scrollToCurrent) {
                final int idx = adjustPosition(position);
                smoothScrollToPlayback(listView, idx);
            }
        }
        ((AudioListAdapter)listSource).notifyDataSetChanged();

    }

    /**
     * Identity here; subclasses can map a queue index to a list position.
     */
    protected int adjustPosition(final int position) {
        return position;
    }

    /**
     * Clamps index to the range from min to count - 1. For example, with min 0 and count 20, index
     * 25 gives 19 and index -3 gives 0; with count 0 and index 0 the result is -1.
     */
    public static int clampIndexForPlayback(int min, int count, int index) {
        if (index >= min) {
            if (index >= count) {
                min = count - 1;
            } else {
                min = index;
            }
        }
        return min;
    }

    /**
     * A target more than 14 rows above or below the visible window is jumped to with setSelection,
     * posted to the list. For example, with row 40 first visible and target 10, the gap of 30
     * triggers the jump. Nearer targets are reached with a clamped smooth scroll.
     */
    public static void smoothScrollToPlayback(final ListView listView,
                                              final int position) {
        AppLog.logInfo("playback: scroll index " + position);
        // при далёком переходе плавная прокрутка слишком долгая
        boolean isInInvisibleRange = listView.getFirstVisiblePosition() - position > 14;
        isInInvisibleRange = isInInvisibleRange
                || position - listView.getLastVisiblePosition() > 14;
        if (!isInInvisibleRange) {
            final int size = listView.getCount();
            listView.smoothScrollToPosition(clampIndexForPlayback(0, size, position));
        }
        else {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    setSmartSelection(listView, position);
                }
            });
        }
    }

    /**
     * Selects two rows above the target when enough rows follow it, so the target is not pinned to
     * the top. For example, with 100 rows, 10 children and position 50, 100 > 57 holds, so row 48
     * is selected. At position 95 the test 100 > 102 fails, so 95 itself is used, after clamping.
     */
    public static void setSmartSelection(ListView listView, int position) {
        AppLog.logInfo("scroll: setSmartSelection scrollIndex = " + position
                + " firstVisible = " + listView.getFirstVisiblePosition()
                + " lastVisible = " + listView.getLastVisiblePosition());
        final int size = listView.getCount();
        int scrollIndex = position;
        if (size > listView.getChildCount() + position - 3) {
            scrollIndex = position - 2;
        }

        listView.setSelection(clampIndexForPlayback(0, size, scrollIndex));
    }

    protected void setupListViews(View rootView) {
        pullToRefresh = (PullToRefreshLayout) rootView
                .findViewById(R.id.pullToRefresh);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        emptyLayout = new ErrorView(getActivity(), listView);
        emptyLayout.setTitle(getString(
                R.string.nothing_found));
        emptyLayout.setSubtitle(getEmptySubtitle());

        // Read from the arguments; the default is false.
        animateOnStart = getArguments()
                .getBoolean("arg_animate_on_start_false", false);
    }

    @Override
    public Audio getAudio(int position) {
        return (Audio) ((AudioListAdapter)listSource).getItemAt(position);
    }

    /**
     * Replaces the row in place without redrawing the list.
     */
    @Override
    public void setAudio(int index, Audio track) {
        ((AudioListAdapter)listSource).items.set(index, track);
    }

    @Override
    public void removeAt(int index) {
        removeTrackAt(getMainActivity(), index);
    }

    /**
     * The equality with the queue is taken before any rows are removed.
     */
    public void removeSelected(final boolean[] selectedItems) {
        removeSelected(getMainActivity(), selectedItems, PlayerUtils.areListsEqual(
                ((AudioListAdapter)listSource).items, PlayingService.playlist));
    }

    /**
     * The mask indexes the original positions, so deltaRemoved converts each one to the shrinking
     * list. For example, with 5 items, track 3 playing and rows 1 and 3 selected: row 1 is before
     * the playing one, so the index drops to 2 and row 1 goes. Original row 3 is now at 2 and not
     * before index 2, and 2 is not the last index of 4 items. It is removed, and index 2 now
     * points to the old row 4.
     */
    public void removeSelected(MainActivity activity,
                               final boolean[] selectedItems, final boolean areListsEqual) {
        int playingIndex = PlayingService.getCurrentIndex();

        // удалённые треки сдвигают позиции последующих
        int deltaRemoved = 0;
        final int n = selectedItems.length;
        for (int i = 0; i < n; i++) {
            if (selectedItems[i]) {
                if (i - deltaRemoved < playingIndex) {
                    playingIndex--;
                }
                else if (playingIndex == ((AudioListAdapter)listSource).items.size() - 1
                        && playingIndex != 0) {
                    playingIndex--;
                }
                ((AudioListAdapter)listSource).items.remove(i - deltaRemoved);
                deltaRemoved++;
            }
        }
        if (areListsEqual) {
            // Tested against the original currentIndex, because the mask still uses original
            // positions.
            final boolean justRemovedCurrent = PlayingService.isPlaying
                    && selectedItems.length > PlayingService.currentIndex
                    && selectedItems[PlayingService.currentIndex];

            activity.setPlayingList(((AudioListAdapter)listSource).items,
                    playingIndex, true, stateData, true, justRemovedCurrent);
        }

        ((AudioListAdapter)listSource).notifyDataSetChanged();
    }

    /**
     * Must be called before the removal, with goodItems still holding the track. For example, with
     * 5 items and the last (4) playing, removing 4 gives 3. Removing 1 while 4 plays also gives 3.
     * Removing the playing track 2 keeps 2, so the next track moves into its place.
     */
    public static int computePlayingIndexAfterRemoval(int idxToRemove, ArrayList goodItems) {
        int playingIndex = PlayingService.getCurrentIndex();
        if (idxToRemove < playingIndex)
            playingIndex--;
        else if (playingIndex == goodItems.size() - 1
                && playingIndex != 0)
            playingIndex--;
        return playingIndex;
    }

    protected void removeTrackAt(MainActivity activity, final int index) {
        removeTrackAt(activity, index, PlayerUtils.areListsEqual(PlayingService.playlist,
                ((AudioListAdapter)listSource).items));
    }

    protected void removeTrackAt(MainActivity activity, final int index, final boolean areListsEqual) {
        if (areListsEqual) {
            int newIndex = computePlayingIndexAfterRemoval(index,
                    ((AudioListAdapter)listSource).items);

            ((AudioListAdapter)listSource).items.remove(index);

            // The last argument is true when the removed row was the track playing right now.
            activity.setPlayingList(((AudioListAdapter)listSource).items, newIndex, true,
                    stateData, true,
                    PlayingService.isPlaying && index == PlayingService.currentIndex);
        }
        else {
            ((AudioListAdapter)listSource).items.remove(index);
        }
        ((AudioListAdapter)listSource).notifyDataSetChanged();
    }

    public static ArrayList createPlaceholderList() {
        return createPlaceholderList(10);
    }

    /**
     * Dummy rows with fixed text; setFlags shows them in place of real data.
     */
    public static ArrayList createPlaceholderList(int count) {
        final ArrayList arrayList = new ArrayList();
        for (int i = 0; i < count; i++) {
            arrayList.add(new Audio("Artist", "Title", "", "Album"));
        }
        return arrayList;
    }

    /**
     * For example, with track 2 playing, a move from 0 to 4 shifts it up to 1, a move from 5 to 1
     * shifts it down to 3, and dragging track 2 itself to 7 gives 7. Moves that do not cross the
     * playing track leave it unchanged.
     */
    public static int computeMovedPlayingIndex(final int fromIdx, final int toIdx) {
        int result = PlayingService.currentIndex;
        if (result != fromIdx) {
            if (toIdx > fromIdx && result > fromIdx && result <= toIdx)
                result--;
            else if (toIdx < fromIdx && result < fromIdx && result >= toIdx)
                result++;
        } else {
            result = toIdx;
        }
        return result;
    }

    @Override
    protected boolean closeSearchIfActive() {
        // While searching, leaving the search and jumping to the playing track counts as handled.
        if (searchActive) {
            return jumpToPlayingTrack();
        }
        return false;
    }

    protected boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * byRequest becomes fromOnStart, so false only redraws the rows without scrolling.
     */
    protected void refreshPlayingPosition(boolean byRequest) {
        scrollToPlayingPosition(byRequest, PlayingService.getCurrentIndex());
    }

    /**
     * Like scrollToPlayingPosition, but jumps to the playing row with setSmartSelection instead of
     * smooth scrolling.
     */
    protected void selectPlayingTrack() {
        int playingIndex = PlayingService.getCurrentIndex();
        if (listSource != null && playingIndex < PlayingService.playlist.size()
                && PlayerUtils.areListsEqual(((AudioListAdapter)listSource).items, PlayingService.playlist)) {
            final int idx = adjustPosition(playingIndex);
            ((AudioListAdapter)listSource).notifyDataSetChanged();
            setSmartSelection(listView, idx);
        }
    }

    /**
     * Leaves search mode and selects the playing track in the full list. The track is captured by
     * identity before exitSearchMode, and only when the adapter shows the playing queue. It is
     * then found again by equality in whatever the adapter holds afterwards. If found, the search
     * is cleared from stateData, allTracks becomes the playing list at that index, and the row is
     * selected once the list lays out. Returns true whenever search was active, found or not.
     */
    protected boolean jumpToPlayingTrack() {
        if (!searchActive) {
            return false;
        }

        final MainActivity activity = getMainActivity();

        int playingIndex = -1;
        boolean haveContent = false;
        Audio playingTrack = null;
        // запоминаем играющий трек, если отображается текущий список
        if (listSource != null
                && ((AudioListAdapter)listSource).items != null
                && ((AudioListAdapter)listSource).items.size() > PlayingService.currentIndex
                && PlayerUtils.areListsEqual(((AudioListAdapter)listSource).items,
                PlayingService.playlist)) {
            playingTrack = (Audio) ((AudioListAdapter)listSource).getItemAt(PlayingService.currentIndex);
            haveContent = true;
        }

        exitSearchMode();

        if (haveContent) {
            final int n = ((AudioListAdapter)listSource).items.size();
            for (int i = 0; i < n; i++) {
                final Audio audio = (Audio) ((AudioListAdapter)listSource).getItemAt(i);
                if (audio.equals(playingTrack)) {
                    playingIndex = i;
                    break;
                }
            }

            if (playingIndex >= 0) {
                stateData.search = null;

                activity.setPlayingList(allTracks,
                        playingIndex, true, stateData, true, false);

                ((AudioListAdapter)listSource).notifyDataSetChanged();

                final int position = playingIndex;
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        setSmartSelection(listView, position);
                    }
                });
            }
        }

        return true;
    }

    /**
     * Called after every start from startPlayback; it redraws without scrolling.
     */
    protected void onPlaybackStarted() {
        refreshPlayingPosition(false);
    }

    /**
     * Subtitle of the empty-state view when no query is active.
     */
    protected abstract String getEmptySubtitle();

    /**
     * Used by setFlags to show placeholder rows.
     */
    protected abstract void setTracks(final ArrayList tracks);

    /**
     * Menu resource inflated when selection mode opens.
     */
    protected abstract int getMenuResId();

    /**
     * Shown at most once, tracked by "case_drag_shown", and only while drag sorting is on with
     * more than 4 rows. commit writes the flag synchronously.
     */
    protected void showDragShowCase() {
        if (dragController != null && listSource != null
                && ((AudioListAdapter)listSource).getDataCount() > 4
                && !App.getPreferences().getBoolean("case_drag_shown", false)) {
            getMainActivity()
                    .showShowCase(ShowCaseDialog.ShowCaseMode.ListDrag);
            App.getPreferences().edit().putBoolean("case_drag_shown", true).commit();
        }
    }

    @Override
    public void refresh() {
        if (listSource != null)
            ((AudioListAdapter)listSource).notifyDataSetChanged();
    }

    /**
     * Dragged rows get the current accent color at alpha 80.
     */
    public static void applyDragHighlight(DragSortController controller) {
        controller.setBackgroundColor(ColorUtils.withAlpha(AbsMainActivity.currentColor, 80));
    }

}
