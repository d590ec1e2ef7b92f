package ru.landaria.player.Dialogs;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import ru.landaria.player.utils.AlbumArtLoader;

/**
 * Decodes one folder picture at thumbnailSize off the main thread, then caches the processed
 * result under its path.
 */
class FolderThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
    final FolderListAdapter adapter;
    final String path;
    final int position;
    final FolderViewHolder holder;
    /**
     * The adapter's flags when the task started; showing another folder replaces the array.
     */
    final boolean[] flags;

    FolderThumbnailTask(FolderListAdapter adapter, String path, int position, FolderViewHolder holder) {
        this.adapter = adapter;
        this.path = path;
        this.position = position;
        this.holder = holder;
        this.flags = adapter.unavailableFlags;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        final Bitmap bitmap = AlbumArtLoader.decodeFile(path, adapter.thumbnailSize, adapter.thumbnailSize);
        if (bitmap == null)
            return null;
        return adapter.dialog.coverProcessor.process(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap miniature) {
        super.onPostExecute(miniature);

        // A failed decode marks the position unavailable, so later binds show the empty icon
        // without retrying. The holder is drawn only while its menuButton tag still holds this
        // position in the same listing, since scrolling or opening another folder may have
        // rebound it meanwhile.
        final boolean sameRow = flags == adapter.unavailableFlags && Integer.valueOf(position).equals(holder.menuButton.getTag());
        if (miniature == null) {
            flags[position] = true;
            if (sameRow)
                holder.icon.setImageResource(adapter.emptyIconRes);
        } else {
            adapter.dialog.coverCache.put(path, miniature);
            if (sameRow)
                holder.icon.setImageBitmap(miniature);
        }
    }
}
