/*
 * Dropbox listing where folders fill the first positions and tracks follow. Folder rows show a
 * folder icon, their track count and the folder height, with the dots and cached marker hidden.
 * Track rows show the marker when the database holds a local copy, and they bind three fields
 * through bindField. Track positions are shifted down by the folder count before the items list is
 * read, so with 3 folders, position 5 is track 2.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.DropboxFolderData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ViewUtils;

public class DropboxListAdapter extends FolderAwareAdapter {

	public ArrayList folders;
	private final int folderIconRes;

	@Override
	protected void bindViewHolder(int position, ViewHolder holder) {
		bindTrackHolder(position, (TrackViewHolder) holder);
	}

	public DropboxListAdapter(ArrayList dropboxAudios, Context context, ContextMenuHelper itemListener,
							  ContextMenuHelper folderListener, ListView listView, ArrayList folders) {
		super(dropboxAudios, context, itemListener, folderListener, listView);
		this.folders = folders;
		folderIconRes = ResourceUtils.resolveAttrResId(R.attr.list_icon_folder_empty, context);
	}

	@Override
	public int getFolderCount() {
		return folders.size();
	}

	@Override
	protected void bindTrackHolder(int position, TrackViewHolder holder) {
		super.bindTrackHolder(position, holder);
		ImageView cachedIndicator = (ImageView)holder.itemView.findViewById(R.id.imageCached);
		if (isFolder(position)) {
			if (elementsColored) {
				resetTextColors(holder);
			}

			cachedIndicator.setVisibility(View.INVISIBLE);
			// Folder rows hide the dots button here and track rows show it again below, because
			// recycled views carry over either state.
			holder.dotsButton.setVisibility(View.INVISIBLE);
			DropboxFolderData item = (DropboxFolderData) folders.get(position);
			holder.iconView.setImageResource(folderIconRes);
			if (item.trackCount > 0) {
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.subtitleView.setText(context.getString(R.string.tracks) + ": " + item.trackCount);
			} else {
				holder.subtitleView.setText(null);
			}

			holder.titleView.setText(item.name);

			if (selectedPos == position) {
				holder.itemView.setBackgroundResource(selectedBackground);
				holder.itemView.setActivated(true);
			} else {
				if (itemBackground == 0) {
					holder.itemView.setBackgroundDrawable(null);
				} else {
					holder.itemView.setBackgroundResource(itemBackground);
				}
				holder.itemView.setActivated(false);
			}
			// Folder rows use the cover size as height and track rows use the item height. Both
			// are set on every bind because rows are recycled between the two kinds.
			ViewUtils.setHeight(holder.itemView, coverSize);
			holder.bitrateView.setText(null);
		} else {
			holder.dotsButton.setVisibility(View.VISIBLE);
			int contentPosition = position - getFolderCount();
			AudioDropBox dropboxAudio = (AudioDropBox) items.get(contentPosition);

			String localUrl = PlayerDatabase.getInstance().getDropboxLocalUrl(dropboxAudio.getDropboxPath());
			if (localUrl != null) {
				cachedIndicator.setVisibility(View.VISIBLE);
			} else {
				cachedIndicator.setVisibility(View.INVISIBLE);
			}
			ViewUtils.setHeight(holder.itemView, itemHeight);
			int listSize = items.size();
			// simple is false, so a negative bitrate is never estimated here and shows as empty.
			bindField(bottomFieldPos, dropboxAudio, false, holder.subtitleView, listSize, contentPosition);
			bindField(topFieldPos, dropboxAudio, false, holder.titleView, listSize, contentPosition);
			bindField(additionalFieldPos, dropboxAudio, false, holder.bitrateView, listSize, contentPosition);
			// Styling compares against the track index, not the adapter position.
			bindTrackView(holder, contentPosition, dropboxAudio);
		}
		// Set last, over the track index that bindTrackView stored, so onClick gets the adapter
		// position and dispatchItemAction does the translation.
		holder.dotsButton.setTag(position);
	}
}
