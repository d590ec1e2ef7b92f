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

    FolderThumbnailTask(FolderListAdapter adapter, String path, int position, FolderViewHolder holder) {
        this.adapter = adapter;
        this.path = path;
        this.position = position;
        this.holder = holder;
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
        // position, since scrolling may have rebound it to another folder meanwhile.
        final boolean sameRow = Integer.valueOf(position).equals(holder.menuButton.getTag());
        if (miniature == null) {
            adapter.unavailableFlags[position] = true;
            if (sameRow)
                holder.icon.setImageResource(adapter.emptyIconRes);
        } else {
            adapter.dialog.coverCache.put(path, miniature);
            if (sameRow)
                holder.icon.setImageBitmap(miniature);
        }
    }
}
