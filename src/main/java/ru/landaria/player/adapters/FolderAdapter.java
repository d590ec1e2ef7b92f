/*
 * Binds a list whose first rows are folders from files and whose remaining rows are tracks from
 * items. A folder row looks up its per-folder data in folderInfo by canonical path and finds a
 * cover picture once per entry. It then shows a cached bitmap, or starts a FolderCoverTask that
 * decodes the picture and styles it with the shared FolderCoverProcessor. The task writes back
 * into bitmapCache and iconFailed, so setFiles must reset both whenever the folder array changes.
 * release empties the cache and frees the processor's layers.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AppSettings.ItemState;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.Helpers.popup.FoldersPopupController;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.TrackFiles;
import ru.landaria.player.utils.ViewUtils;

public class FolderAdapter extends FolderAwareAdapter {
    final int emptyIconRes;
    /**
     * Keyed by picture path, not folder path. With the default sizing each entry counts as one, so
     * it holds up to 1000 bitmaps.
     */
    final LruCache bitmapCache;
    public final Map folderInfo;
    public File[] files;
    /**
     * Indexed by folder position and set by FolderCoverTask when no cover can be produced, so
     * later binds show the empty icon without decoding again.
     */
    boolean[] iconFailed;
    FolderCoverProcessor coverProcessor;

    @Override
    protected void bindViewHolder(int position, ViewHolder holder) {
        bindTrackHolder(position, (TrackViewHolder) holder);
    }

    public FolderAdapter(ArrayList list, Context context, ContextMenuHelper contextMenuHelper, File[] files, FoldersPopupController popupController, Map stringBooleanMap, ListView listView) {
        super(list, context, contextMenuHelper, popupController, listView);
        this.files = files;
        bitmapCache = new LruCache(1000);
        iconFailed = new boolean[files.length];
        folderInfo = stringBooleanMap;
        emptyIconRes = ResourceUtils.resolveAttrResId(R.attr.list_icon_folder_empty, context);
        coverProcessor = new FolderCoverProcessor(context);
    }

    public void setFiles(File[] files) {
        this.files = files;
        this.iconFailed = new boolean[files.length];
        this.bitmapCache.evictAll();
    }

    @Override
    public void release() {
        super.release();
        bitmapCache.evictAll();
        coverProcessor.recycle();
    }

    @Override
    public int getFolderCount() {
        return files.length;
    }

    @Override
    protected void bindTrackHolder(int position, TrackViewHolder viewHolder) {
        TrackViewHolder holder;
        super.bindTrackHolder(position, viewHolder);
        holder = viewHolder;
        // The task compares this tag with its own position before touching the view, so a recycled
        // holder keeps the newer row's icon.
        holder.iconView.setTag(Integer.valueOf(position));
        if (isFolder(position)) {
            String path;
            holder.dotsButton.setTag(Integer.valueOf(position));
            if (elementsColored) {
                resetTextColors(holder);
            }
            if (selection == null) {
                holder.dotsButton.setOnClickListener(this);
            } else {
                holder.dotsButton.setClickable(false);
            }
            File folder = files[position];
            path = TrackFiles.canonicalPathOf(folder);
            ItemState folderData = (ItemState) folderInfo.get(path);
            if (folderData != null) {
                if (iconFailed[position]) {
                    holder.iconView.setImageResource(emptyIconRes);
                } else {
                    // selected marks that the picture lookup has already run for this entry, and
                    // name then holds its result, which may be null, so each entry is looked up
                    // once.
                    if (!folderData.selected) {
                        folderData.name = MainActivity.getPicturePathInFolder(path);
                        folderData.selected = true;
                    }
                    if (folderData.name == null) {
                        holder.iconView.setImageResource(emptyIconRes);
                    } else {
                        path = folderData.name;
                        Bitmap cachedBitmap = (Bitmap) this.bitmapCache.get(path);
                        if (cachedBitmap == null) {
                            // Cleared first so a recycled row does not show the previous folder's
                            // cover while the task runs.
                            holder.iconView.setImageDrawable(null);
                            // SERIAL_EXECUTOR runs these tasks one at a time, so their process
                            // calls do not overlap on the processor's shared matrix and camera.
                            new FolderCoverTask(this, path, holder, position, folder).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                        } else {
                            holder.iconView.setImageBitmap(cachedBitmap);
                        }
                    }
                }
                // type is printed as the count after the tracks label.
                holder.subtitleView.setText(context.getString(R.string.tracks) + ": " + folderData.type);
            } else {
                holder.iconView.setImageResource(emptyIconRes);
                holder.subtitleView.setText(context.getString(R.string.tracks) + ": 0");
            }
            holder.bitrateView.setText(null);
            holder.titleView.setText(files[position].getName());
            // Only the selected row gets selectedBackground and is activated; an itemBackground of
            // 0 means the row gets no background.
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
            ViewUtils.setHeight(holder.itemView, this.coverSize);
            return;
        }
        // Positions after the folders belong to tracks
        int tracklistPos = position - this.files.length;
        // Example: with 3 folders, position 5 reads items index 2, and totalItems counts tracks
        // only.
        Audio track = (Audio) this.items.get(tracklistPos);
        int totalItems = this.items.size();
        bindField(this.bottomFieldPos, track, false, holder.subtitleView, totalItems, tracklistPos);
        bindField(this.topFieldPos, track, false, holder.titleView, totalItems, tracklistPos);
        bindField(this.additionalFieldPos, track, false, holder.bitrateView, totalItems, tracklistPos);
        bindTrackView(holder, tracklistPos, track);
        holder.dotsButton.setTag(Integer.valueOf(position));
        ViewUtils.setHeight(holder.itemView, this.itemHeight);
    }
}
