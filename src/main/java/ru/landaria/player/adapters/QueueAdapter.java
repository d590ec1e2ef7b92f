/*
 * Shows the play queue on top of TrackAdapter's binding, using a queue-specific row layout with no
 * track numbers and no extra view. Flags toggle the drag handles and long-press removal.
 * updateQueue swaps the section and the popup listener before replacing the items.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.Helpers.popup.TrackPopupController;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.ResourceUtils;

public class QueueAdapter extends TrackAdapter {
    @Override
    protected ViewHolder createViewHolder(int viewType, ViewGroup parent) {
        return createTrackHolder(viewType, parent);
    }

    public QueueAdapter(ArrayList tracks, Context context, TrackPopupController controller) {
        // The section is read from the playing service's current list at construction time.
        super(tracks, context, false, false, controller, null, PlayingService.state.list.section);
    }

    public void updateQueue(ArrayList queue, ListSection section, TrackPopupController controller) {
        // Section and listener are set before setItems so the rows bound afterwards use them.
        this.section = section;
        itemListener = controller;
        super.setItems(queue);
    }

    private boolean dragEnabled;
    private boolean removeEnabled;

    /** Rows show their drag handle only while dragging is on. */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        // Handle visibility is applied only while binding, so the rows must be rebound.
        notifyDataSetChanged();
    }

    /** While removing is on, a long press opens the row's menu, which removes it from the queue. */
    public void setRemoveEnabled(boolean enabled) {
        // No refresh is needed, because the flag is checked each time a long press happens.
        removeEnabled = enabled;
    }

    public void setTracks(ArrayList tracks) {
        setItems(tracks);
    }

    public boolean isCurrent(int position) {
        return isPlayingAt(position);
    }

    public ContextMenuHelper getPopupController() {
        return itemListener;
    }

    public void handleLongClick(int position, View anchor) {
        // Does nothing while removing is off or when there is no anchor view.
        if (removeEnabled && anchor != null)
            onDotsClick(position, anchor);
    }

    @Override
    protected void bindTrackView(int position, TrackViewHolder2 holder) {
        super.bindTrackView(position, holder);
        View handle = holder.itemView.findViewById(R.id.imageDrag);
        if (handle != null)
            handle.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected TrackViewHolder2 createTrackHolder(int viewType, ViewGroup parent) {
        int layoutRes = ResourceUtils.resolveAttrResId(R.attr.list_item_track_queue, context);
        // Passing false here leaves extraView null.
        return new TrackViewHolder2(inflateView(layoutRes, parent), false);
    }
}
