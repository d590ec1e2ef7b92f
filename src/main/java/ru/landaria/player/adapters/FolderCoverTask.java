/*
 * Decodes and styles one folder cover off the main thread. It then caches the result, and shows it
 * only if the holder and the folder array still match the request.
 */
package ru.landaria.player.adapters;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;

import ru.landaria.player.utils.AlbumArtLoader;

class FolderCoverTask extends AsyncTask<Void, Void, Bitmap> {
    final FolderAdapter adapter;

    final String path;
    final TrackViewHolder holder;
    final int position;
    final File file;

    FolderCoverTask(FolderAdapter adapter, String path, TrackViewHolder holder, int pos, File theFile) {
        super();
        this.adapter = adapter;
        this.path = path;
        this.holder = holder;
        this.position = pos;
        this.file = theFile;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        // Decoding is bounded by coverSize in both directions. A null here, or a null from a
        // recycled processor, ends in the empty-icon case.
        Bitmap cover = AlbumArtLoader.decodeFile(path, adapter.coverSize, adapter.coverSize);
        if (cover != null) {
            cover = adapter.coverProcessor.process(cover);
        }
        return cover;
    }

    @Override
    protected void onPostExecute(Bitmap cover) {
        super.onPostExecute(cover);
        // This is the adapter position written when the holder was last bound.
        int holderPos = (Integer) holder.iconView.getTag();
        // The result is shown only if the holder still displays the same folder
        if (cover == null) {
            if (holderPos == position && adapter.files.length > position) {
                if (adapter.files[position].equals(file)) {
                    holder.iconView.setImageResource(adapter.emptyIconRes);
                    // Checked separately because setFiles may have replaced this array in the
                    // meantime.
                    if (adapter.iconFailed.length > position) {
                        adapter.iconFailed[position] = true;
                    }
                }
            }
        } else {
            // Cached even when the view has moved on, so the next bind of this folder finds it
            // without a new task.
            adapter.bitmapCache.put(path, cover);
            if (holderPos == position && adapter.files.length > position) {
                if (adapter.files[position].equals(file)) {
                    holder.iconView.setImageBitmap(cover);
                }
            }
        }
    }
}
