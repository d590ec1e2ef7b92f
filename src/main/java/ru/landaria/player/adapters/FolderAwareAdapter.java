/*
 * Audio adapter whose rows are folders first, then tracks. getDataCount adds the two counts, and
 * isFolder tells the kinds apart by position. Both kinds use the track layout, and binding starts
 * with the entry animation, which subclasses extend.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public abstract class FolderAwareAdapter extends AudioListAdapter {

	protected final ContextMenuHelper folderListener;
	protected final int coverSize;
	protected final int itemHeight;

	public FolderAwareAdapter(ArrayList items, Context context, ContextMenuHelper itemListener,
							  ContextMenuHelper folderListener, ListView listView) {
		super(items, context, itemListener, listView);
		this.folderListener = folderListener;

		// Folder rows are 70 dp tall and track rows use the dimension resource.
		coverSize = ResourceUtils.dpToPx(70);
		itemHeight = getResources().getDimensionPixelOffset(R.dimen.list_track_item_height);
	}

	public abstract int getFolderCount();

	public boolean isFolder(int position) {
		// With getFolderCount() == 3, positions 0 to 2 are folders.
		return getFolderCount() > position;
	}

	protected TrackViewHolder createTrackViewHolder(int position, ViewGroup parent) {
		return new TrackViewHolder(inflateView(ResourceUtils.resolveAttrResId(
				R.attr.list_item_track, context), parent));
	}

	@Override
	protected ViewHolder createViewHolder(int position, ViewGroup parent) {
		return createTrackViewHolder(position, parent);
	}

	@Override
	protected void bindViewHolder(int position, ViewHolder holder) {
		bindTrackHolder(position, (TrackViewHolder) holder);
	}

	/**
	 * Subclasses call this first, then bind their content.
	 */
	protected void bindTrackHolder(int position, TrackViewHolder trackHolder) {
		animateView(trackHolder.itemView, position);
	}

	@Override
	public int getDataCount() {
		return items.size() + getFolderCount();
	}

	@Override
	protected void dispatchItemAction(int position, View dotsView) {
		// Folder rows go to the folder menu with the folder index and track rows to the item menu
		// with the track index.
		AppLog.logInfo("Dropbox onClick isFolder = " + isFolder(position) + " pos = " + position);
		if (isFolder(position))
			folderListener.showContextMenu(position, dotsView, this);
		else
			super.dispatchItemAction(position - getFolderCount(), dotsView);
	}
}
