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
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Dialogs.InputCallback;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Helpers.AppLog;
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
     * Static, so it is shared by every instance; isPlaylistQueueActive reads it.
     */
    public static boolean visible = false;
    DragSortListView listView;
    QueueAdapter adapter;
    private TextView saveAsPlaylistButton;
    private com.mobeta.android.dslv.DragSortController dragController;

    /**
     * Null means not known yet, so the first updateAtTop call always acts.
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
     * Calls the sliding layout only when the at-top state actually changes, so repeated scroll
     * events do not repeat the call.
     */
    void updateAtTop(boolean atTop) {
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
        // The eight values are x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners: 12 dp on the top two corners, square bottom corners.
        float radius = ResourceUtils.dpToPx(12);
        drawable.setCornerRadii(new float[]{
                radius, radius, radius,
                radius, 0, 0, 0, 0
        });
        rootView.findViewById(R.id.linearBackground)
                .setBackgroundDrawable(drawable);

        // Status bar offset plus 5 dp. For example, a 48 px offset at density 2 gives 48 + 10 = 58
        // px.
        int paddingTop = getMainActivity().getStatusBarOffset() + ResourceUtils.dpToPx(5);
        View header = rootView.findViewById(R.id.viewQueueHeader);
        rootView.setPadding(0, paddingTop, 0, 0);

        Rect rect = new Rect();
        rect.bottom = paddingTop;
        rect.right = getResources().getDisplayMetrics().widthPixels;
        rootView.setTouchDelegate(new TouchDelegate(rect, header));

        listView = (DragSortListView) rootView.findViewById(android.R.id.list);
        saveAsPlaylistButton = (TextView) rootView.findViewById(R.id.textSaveAsPlaylist);
        saveAsPlaylistButton.setOnClickListener(new QueueFragment$1(this));

        header.setOnClickListener(new QueueFragment$2(this));

        listView.setFastScrollEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(new QueueFragment$3(this));

        listView.setOnItemLongClickListener(new QueueFragment$4(this));

        dragController = AbsTracksFragment.enableDragSort(true,
                listView, adapter, new QueueFragment$5(this), R.id.imageDrag);
        dragController.setRemoveEnabled(true);
        dragController.setRemoveMode(1);

        // Applies the current filter at once, then registers for later changes; h() detaches the
        // listener again.
        onColorFilterChanged(AbsMainActivity.currentColorFilter);
        getMainActivity().attachListener(this);

        rootView.setOnClickListener(new QueueFragment$6(this));

        TextView textPlayingNext = (TextView) rootView
                .findViewById(R.id.textPlayingNext);

        Drawable arrowBack = getResources().getDrawable(R.drawable.arrow_back_queue);

        Integer arrowColor = ResourceUtils.getColorOrNull(R.attr.queue_arrow_tint_color, getActivity());
        if (arrowColor != null)
            arrowBack.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP);
        textPlayingNext.setCompoundDrawablesWithIntrinsicBounds(
                arrowBack, null, null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getMainActivity casts l(), so without this check a null there would make detachListener
        // throw.
        if (getActivity() != null)
            getMainActivity().detachListener(this);
    }

    public void initializeListView() {
        AppLog.logInfo("queue: initialize listview");
        reloadAdapter(true, false, true);
    }

    /**
     * Disabling also drops the adapter and empties the list, so the next reload builds a new
     * adapter.
     */
    public void setScrollListenerEnabled(boolean enable) {
        AbsListView.OnScrollListener listener = null;
        if (enable)
            listener = new QueueFragment$7(this);

        listView.setOnScrollListener(listener);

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

    /**
     * A restored playlist dialog is found by its tag and given this fragment's callback again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            NewPlaylistDialog dialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("NewPlaylistDialog");
            if (dialog != null) {
                dialog.setInputCallback(playlistDialogCallback);
            }
        }
    }

    final InputCallback playlistDialogCallback = new QueueFragment$9(this);

    /**
     * Reloads with a scroll to the current track and a save-button update. onQueueResumed is
     * posted, so it runs after this callback returns.
     */
    @Override
    public void onStart() {
        super.onStart();
        reload(true, false, true);

        final MainActivity activity = getMainActivity();

        listView.post(new QueueFragment$8(this, activity));

        if (activity.queuePanel.isExpanded())
            setScrollListenerEnabled(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_queue;
    }

    /**
     * Three cases: a playlist queue shows its name as a disabled label, a phone-section queue
     * shows an enabled Save as playlist, and any other section hides the button.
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

    /**
     * Does nothing while shouldReload() is true. Otherwise it creates the adapter on first use,
     * swaps only the tracks when the section is unchanged, and else rebuilds the queue with a
     * popup controller for the new section.
     */
    private void reloadAdapter(boolean scrollToCurrent, boolean smoothScroll, boolean updateSaveButton) {
        if (shouldReload())
            return;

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
        PlaybackFragment.handleControllerResult(adapter.getPopupController(), requestCode, resultCode, data);
    }

    private TrackPopupController createTouchHelper() {
        return TrackPopupController.create(this, new QueueSource(this), false, PlayingService.state);
    }
}
