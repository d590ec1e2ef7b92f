/*
 * Binds the queue panel's list to PlayingService.playlist and keeps it in step with the panel.
 * onStart reloads when the panel is expanded or anchored, and adds the scroll listener only when
 * it is expanded. That listener reports whether the list is at its top; the sliding panel's
 * drag-view touch events are turned off at the top and on elsewhere. List edits act on
 * PlayingService.playlist directly, between MainActivity.prepareQueueChange and onQueueChanged.
 * Saving writes the queue to PlaylistDatabase and makes the new playlist the playing state.
 */
package ru.landaria.player.Fragments;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Dialogs.InputCallback;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Fragments.local.PlaylistFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.popup.TrackPopupController;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.adapters.QueueAdapter;
import ru.landaria.player.utils.ResourceUtils;

/**
 * Playing queue shown in a sliding panel, with drag-to-reorder, remove, and save-as-playlist. The
 * adapter exists only while scrolling is enabled and is rebuilt from PlayingService.playlist after
 * that.
 */
public class QueueFragment extends BaseFragment implements ColorFilterListener {
    /**
     * Static flag combined with the playing list type in isPlaylistQueueActive.
     */
    public static boolean visible = false;
    DragSortListView listView;
    /**
     * Null until reloadAdapter builds it, and null again after setScrollListenerEnabled(false).
     */
    QueueAdapter adapter;
    private TextView saveAsPlaylistButton;
    private com.mobeta.android.dslv.DragSortController dragController;

    /**
     * Null means no position has been reported yet, so the first updateAtTop call always reaches
     * the panel.
     */
    private Boolean scrollAtTop = null;

    public static boolean isPlaylistQueueActive() {
        return visible && PlayingService.state.list == ItemList.Playlist;
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        if (dragController != null) {
            AbsTracksFragment.applyDragHighlight(dragController);
        }
    }

    /**
     * Only changes reach the panel: the reports true, true, false set it twice, first disabling
     * and then enabling drag-view touch events.
     */
    void updateAtTop(boolean atTop) {
        // The null check must come first; comparing a null Boolean with a boolean would unbox it
        // and throw.
        if (scrollAtTop == null || scrollAtTop != atTop) {
            scrollAtTop = atTop;
            if (atTop) {
                getMainActivity().queuePanel.setEnableDragViewTouchEvents(false);
            } else
                getMainActivity().queuePanel.setEnableDragViewTouchEvents(true);
        }
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ResourceUtils.getColor2(R.attr.queue_background_color, getActivity()));
        drawable.setShape(GradientDrawable.RECTANGLE);
        float radius = ResourceUtils.dpToPx(12);
        // Radii are x and y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded by 12 dp.
        drawable.setCornerRadii(new float[]{
                radius, radius, radius,
                radius, 0, 0, 0, 0
        });
        rootView.findViewById(R.id.linearBackground)
                .setBackgroundDrawable(drawable);

        // Top padding is the status bar offset plus 5 dp, so the queue content starts below the
        // status bar.
        int paddingTop = getMainActivity().getStatusBarOffset() + ResourceUtils.dpToPx(5);
        View header = rootView.findViewById(R.id.viewQueueHeader);
        rootView.setPadding(0, paddingTop, 0, 0);

        // Touches in the full-width strip from the top down to paddingTop are forwarded to the
        // header; with a 24 px offset and 5 dp as 10 px, that is the top 34 px.
        Rect rect = new Rect();
        rect.bottom = paddingTop;
        rect.right = getResources().getDisplayMetrics().widthPixels;
        rootView.setTouchDelegate(new TouchDelegate(rect, header));

        listView = (DragSortListView) rootView.findViewById(android.R.id.list);
        saveAsPlaylistButton = (TextView) rootView.findViewById(R.id.textSaveAsPlaylist);
        saveAsPlaylistButton.setOnClickListener(new SaveAsPlaylistClickListener(this));

        header.setOnClickListener(new HeaderClickListener(this));

        listView.setFastScrollEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(new TrackClickListener(this));

        listView.setOnItemLongClickListener(new TrackLongClickListener(this));

        dragController = AbsTracksFragment.enableDragSort(true,
                listView, adapter, new QueueDragSortListener(this), R.id.imageDrag);
        // Enables removal from the drag-sort list; removals arrive in
        // QueueDragSortListener.remove.
        dragController.setRemoveEnabled(true);
        dragController.setRemoveMode(1);

        // Applies the drag highlight once now, then registers for later colour-filter changes.
        onColorFilterChanged(AbsMainActivity.currentColorFilter);
        getMainActivity().attachListener(this);

        // Setting a listener makes the root clickable, so taps on its empty area are consumed
        // there and go no further.
        rootView.setOnClickListener(new RootClickBlocker(this));

        TextView textPlayingNext = (TextView) rootView
                .findViewById(R.id.textPlayingNext);

        Drawable arrowBack = getResources().getDrawable(R.drawable.arrow_back_queue);

        Integer arrowColor = ResourceUtils.getColorOrNull(R.attr.queue_arrow_tint_color, getActivity());
        // The arrow is tinted only when the theme defines queue_arrow_tint_color.
        if (arrowColor != null)
            arrowBack.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP);
        textPlayingNext.setCompoundDrawablesWithIntrinsicBounds(
                arrowBack, null, null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getMainActivity casts getActivity, so detaching happens only while an activity is still
        // attached.
        if (getActivity() != null)
            getMainActivity().detachListener(this);
    }

    /**
     * Calls reloadAdapter directly, skipping the panel-state check in reload: it scrolls without
     * animation to the current track and updates the save button.
     */
    public void initializeListView() {
        AppLog.logInfo("queue: initialize listview");
        reloadAdapter(true, false, true);
    }

    public void setScrollListenerEnabled(boolean enable) {
        AbsListView.OnScrollListener listener = null;
        if (enable)
            listener = new AtTopScrollListener(this);

        listView.setOnScrollListener(listener);

        // Turning the listener off also drops the adapter and empties the list, so the next reload
        // builds a fresh adapter from PlayingService.playlist.
        if (!enable && adapter != null) {
            AppLog.logInfo("queue: destroy list view");
            adapter = null;
            listView.setAdapter(null);
        }
    }

    /**
     * Reloads happen only when the activity exists and the queue panel is expanded or anchored.
     */
    private boolean canShowQueue() {
        MainActivity activity = getMainActivity();
        return activity != null && (activity.queuePanel.isExpanded() || activity.queuePanel.isAnchored());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A dialog restored by the fragment manager is a new instance, so the callback is set on
        // it again; the tag matches the one used when the dialog is shown.
        if (savedInstanceState != null) {
            NewPlaylistDialog dialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("NewPlaylistDialog");
            if (dialog != null) {
                dialog.setInputCallback(playlistDialogCallback);
            }
        }
    }

    /**
     * One callback instance serves both newly shown and restored dialogs.
     */
    final InputCallback playlistDialogCallback = new SaveAsPlaylistCallback(this);

    @Override
    public void onStart() {
        super.onStart();
        // Does nothing unless the panel is expanded or anchored.
        reload(true, false, true);

        final MainActivity activity = getMainActivity();

        // Posted so that onQueueResumed runs on a later main-loop pass, after onStart returns.
        listView.post(new QueueResumedNotifier(this, activity));

        // An anchored panel gets the reload but no scroll listener.
        if (activity.queuePanel.isExpanded())
            setScrollListenerEnabled(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_queue;
    }

    /**
     * Three cases: a Playlist queue shows its title as a disabled label, a PHONE-section queue
     * shows an enabled save action, and any other list hides the button.
     */
    final void updateSaveButton() {
        boolean enabled;
        String title;
        if (PlayingService.state.list == ItemList.Playlist) {
            title = PlayingService.state.title;
            enabled = false;
        } else if (PlayingService.state.list.section == ListSection.PHONE) {
            title = ResourceUtils.getString2(R.string.save_as_playlist);
            enabled = true;
        } else {
            enabled = false;
            title = null;
        }

        saveAsPlaylistButton.setText(title);
        saveAsPlaylistButton.setVisibility(title == null ? View.GONE : View.VISIBLE);
        saveAsPlaylistButton.setClickable(enabled);
        saveAsPlaylistButton.setEnabled(enabled);
    }

    public void reload(boolean scrollToCurrent, boolean smoothScroll, boolean updateSaveButton) {
        if (canShowQueue())
            reloadAdapter(scrollToCurrent, smoothScroll, updateSaveButton);
    }

    private void reloadAdapter(boolean scrollToCurrent, boolean smoothScroll, boolean updateSaveButton) {
        if (shouldReload())
            return;

        // The adapter is built on first use; with the same list section only the tracks are
        // swapped, otherwise the queue is rebuilt with a new popup controller made from the
        // current state.
        if (adapter == null) {
            adapter = new QueueAdapter(PlayingService.playlist, getActivity(), createTouchHelper());
            adapter.setDragEnabled(true);
            adapter.setRemoveEnabled(true);
            listView.setAdapter(adapter);
        } else if (adapter.section == PlayingService.state.list.section)
            adapter.setTracks(PlayingService.playlist);
        else {
            adapter.updateQueue(PlayingService.playlist, PlayingService.state.list.section, createTouchHelper());
        }

        // Scrolling targets PlayingService.currentIndex and is animated only when smoothScroll is
        // true.
        if (scrollToCurrent) {
            if (smoothScroll) {
                AbsTracksFragment.smoothScrollToPlayback(listView, PlayingService.currentIndex);
            } else {
                AbsTracksFragment.setSmartSelection(listView, PlayingService.currentIndex);
            }
        }

        if (updateSaveButton) {
            updateSaveButton();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from a track popup go to the adapter's popup controller.
        PlaybackFragment.handleControllerResult(adapter.getPopupController(), requestCode, resultCode, data);
    }

    private TrackPopupController createTouchHelper() {
        // Built with PlayingService.state as it is at call time; reloadAdapter calls this each
        // time it builds the adapter or changes its section.
        return TrackPopupController.create(this, new QueueSource(this), false, PlayingService.state);
    }

    static class SaveAsPlaylistClickListener implements View.OnClickListener {
        final QueueFragment fragment;

        SaveAsPlaylistClickListener(QueueFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(1, PlaylistDatabase.getInstance().countPlaylists());
            dialog.setInputCallback(fragment.playlistDialogCallback);
            // The tag must match the lookup in onActivityCreated, or a restored dialog keeps no
            // callback.
            dialog.show(fragment.getFragmentManager(), "NewPlaylistDialog");
        }
    }

    static class HeaderClickListener implements View.OnClickListener {
        final QueueFragment fragment;

        HeaderClickListener(QueueFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // collapse is tried first, and expand is called only when collapse returns false.
            if (!fragment.getMainActivity().queuePanel.collapse()) fragment.getMainActivity().queuePanel.expand();
        }
    }

    static class TrackClickListener implements AdapterView.OnItemClickListener {
        final QueueFragment fragment;

        TrackClickListener(QueueFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int postition, long id) {
            MainActivity mainActivity = fragment.getMainActivity();
            // Tapping the playing track goes to onCurrentTrackClicked; for any other track
            // forceReload is set before playTrack is called with its position.
            if (fragment.adapter.isCurrent(postition))
                mainActivity.onCurrentTrackClicked();
            else {
                PlayingService.forceReload = true;
                mainActivity.playTrack(postition);
            }
        }
    }

    static class TrackLongClickListener implements AdapterView.OnItemLongClickListener {
        final QueueFragment fragment;

        TrackLongClickListener(QueueFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onItemLongClick(AdapterView adapterView, View view, int pos, long entryId) {
            // Returning true consumes the long press, so no item click follows it.
            fragment.adapter.handleLongClick(pos, view.findViewById(R.id.imageDrag));

            return true;
        }
    }

    static class QueueDragSortListener implements com.mobeta.android.dslv.DragSortListView.DragSortListener {
        final QueueFragment fragment;

        QueueDragSortListener(QueueFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void remove(int fromPosition) {
            fragment.getMainActivity().prepareQueueChange();

            // The new playing index is computed from the list before the item is taken out, and
            // the flag tells onQueueChanged whether the removed item was the playing one.
            int position = AbsTracksFragment.computePlayingIndexAfterRemoval(fromPosition, PlayingService.playlist);

            PlayingService.playlist.remove(fromPosition);
            fragment.getMainActivity().onQueueChanged(position, fromPosition == PlayingService.currentIndex);
        }

        @Override
        public void drag(int from, int to) {
        }

        @Override
        public void drop(int from, int to) {
            MainActivity activity = fragment.getMainActivity();

            if (activity != null) {
                activity.prepareQueueChange();
                // Removing and then inserting moves one item: with A, B, C, D, a move from 0 to 2
                // gives B, C, A, D.
                Audio audio = (Audio) PlayingService.playlist.remove(from);

                PlayingService.playlist.add(to, audio);

                AppLog.logInfo("drop: from = " + from + " to = " + to + " audio = " + audio);
                // A move passes false where remove passes whether the playing item was removed.
                activity.onQueueChanged(AbsTracksFragment.computeMovedPlayingIndex(from, to), false);
            }
        }
    }

    static class RootClickBlocker implements View.OnClickListener {
        final QueueFragment fragment;

        RootClickBlocker(QueueFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
        }
    }

    static class AtTopScrollListener implements AbsListView.OnScrollListener {
        final QueueFragment fragment;

        AtTopScrollListener(QueueFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // At the top means the first item is visible with its top edge at 0, or the list has
            // no children; a first child with top -3 counts as scrolled.
            boolean atTop = fragment.listView.getFirstVisiblePosition() == 0 && (fragment.listView
                    .getChildCount() == 0 || fragment.listView.getChildAt(0).getTop() == 0);

            fragment.updateAtTop(atTop);
        }
    }

    static class QueueResumedNotifier implements Runnable {
        final QueueFragment fragment;
        final MainActivity activity;

        QueueResumedNotifier(QueueFragment fragment, MainActivity mainActivity) {
            this.fragment = fragment;
            this.activity = mainActivity;
        }

        @Override
        public void run() {
            activity.onQueueResumed();
        }
    }

    static class SaveAsPlaylistCallback implements InputCallback {
        final QueueFragment fragment;

        SaveAsPlaylistCallback(QueueFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean nameExists(String name) {
            return PlaylistDatabase.getInstance().playlistExists(name);
        }

        @Override
        public void onSelected(String newName) {
            // Nothing is saved while a PlaylistFragment task runs or when the queue is not from
            // the PHONE section.
            if (!PlaylistFragment.isTaskRunning()) {
                if (PlayingService.state.list.section == ListSection.PHONE) {
                    PlaylistDatabase database = PlaylistDatabase.getInstance();

                    // Order: create the playlist, write the queue into it, then clear the playlist
                    // named Current.
                    database.addPlaylist(newName);

                    database.replaceTracks(PlayingService.playlist, newName, false);
                    database.clearPlaylist("Current");

                    PhoneStateData stateData = new PhoneStateData(ItemList.Playlist, newName);
                    PlayingService.queueModified = false;
                    MainActivity activity = fragment.getMainActivity();

                    // The state swap is wrapped in beforeStateChange and afterStateChange, and the
                    // new state is saved before it is installed.
                    activity.beforeStateChange();

                    stateData.save(false);

                    PlayingService.state = stateData;

                    activity.afterStateChange();
                    // The state is now a Playlist, so the button becomes a disabled label showing
                    // newName.
                    fragment.updateSaveButton();
                }
            }
        }
    }
}
