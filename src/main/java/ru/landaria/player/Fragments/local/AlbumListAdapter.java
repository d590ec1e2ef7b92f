/*
 * Lists albums from a cursor query, optionally limited to the fragment's artist, and binds title,
 * artist, track count and cover into AlbumViewHolder rows. Covers come first from the fragment's
 * cache keyed by album name, else from a background load run one at a time on the serial executor.
 * Loaded covers are cached, and failures are remembered per position in missingCover so those rows
 * show the default icon at once. The column order (album, artist, path, count) follows the
 * projection passed in queryCursor, and binding reads columns by those indexes.
 */
package ru.landaria.player.Fragments.local;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;

import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.adapters.DrawableCursorAdapter;
import ru.landaria.player.adapters.ViewHolder;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.ResourceUtils;

class AlbumListAdapter extends DrawableCursorAdapter {
    final AlbumFragment fragment;

    /**
     * defaultIcon is a theme-resolved drawable id; coverSize is the square pixel size each decoded
     * cover is requested at.
     */
    final int defaultIcon;
    final int coverSize;

    // positions whose cover could not be loaded
    boolean[] missingCover;

    @Override
    protected ViewHolder createViewHolder(int position, ViewGroup parent) {
        return createView(position, parent);
    }

    @Override
    protected void bindViewHolder(int p, ViewHolder holder) {
        bindAlbum(p, (AlbumViewHolder) holder);
    }

    public AlbumListAdapter(AlbumFragment fragment, Context context, ContextMenuHelper helper, ListView listView) {
        super(context, helper, listView);
        this.fragment = fragment;
        // The first query ran in the super constructor, before the fragment (its artist) was set.
        applyFilter("");
        defaultIcon = ResourceUtils.resolveAttrResId(R.attr.list_icon_album, context);
        coverSize = ResourceUtils.getDimensionPixelSize2(R.attr.list_item_album_size, context);
    }

    @Override
    public Cursor queryCursor(String filterString) {
        // fragment is still null when the super constructor runs this query, so that first query
        // has no artist filter.
        Cursor cursor = AlbumFragment.queryAlbums(filterString, fragment != null ? fragment.artist : null, "album,artist,_data,count(album)");
        int size = cursor.getCount();
        // The flags array is reallocated, all false, only when the row count changes; a requery
        // with the same count keeps the old flags.
        if (missingCover == null || missingCover.length != size) {
            missingCover = new boolean[size];
        }
        return cursor;
    }

    @Override
    public Object getItem(int position) {
        cursor.moveToPosition(position);
        // Returns the album name, column 0, at that position.
        return cursor.getString(0);
    }

    protected void bindAlbum(final int p, final AlbumViewHolder holder) {
        bindRow(holder.itemView, p, holder.menuButton);

        final String albumName = cursor.getString(0);
        final String path = cursor.getString(2);
        // For an album named "<unknown>" the artist text is also shown as "<unknown>" instead of
        // the stored artist.
        String artistName = "<unknown>".equals(albumName) ? "<unknown>" : cursor.getString(1);

        holder.subtitleView.setText(artistName);
        holder.titleView.setText(albumName);
        if (holder.trackCountView != null) {
            int trackCount = cursor.getInt(3);
            holder.trackCountView.setText(ResourceUtils.getString2(R.string.tracks) + ": " + trackCount);
        }
        // A position already marked missing skips both the cache lookup and the load and shows the
        // default icon.
        boolean hasCover = !missingCover[p];
        if (!hasCover) {
            animateView(holder.itemView, p);
            holder.coverView.setImageResource(defaultIcon);
        } else {
            Bitmap bitmap = (Bitmap) fragment.cache.get(albumName);
            if (bitmap != null) {
                holder.coverView.setImageBitmap(bitmap);
            } else {
                // Clears any image a recycled row still shows while this album's cover loads.
                holder.coverView.setImageResource(0);
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return decodeCover(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        onCoverLoaded(bitmap);
                    }

                    protected Bitmap decodeCover(Void... params) {
                        return AlbumArtLoader.loadFromCacheOrTags(null, albumName, path, coverSize, coverSize, true);
                    }

                    protected void onCoverLoaded(Bitmap result) {
                        super.onPostExecute(result);
                        // the row may have been recycled for another position meanwhile
                        if ((Integer)holder.menuButton.getTag() == p && missingCover.length > p) {
                            if (result == null) {
                                missingCover[p] = true;
                                // A zero defaultIcon means the theme gave no icon, so the row is
                                // left without an image.
                                if (defaultIcon != 0) {
                                    Animation animation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.middle_fade_in);
                                    holder.coverView.setImageResource(defaultIcon);
                                    holder.coverView.startAnimation(animation);
                                }
                            } else {
                                fragment.cache.put(albumName, result);
                                Animation animation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.middle_fade_in);
                                holder.coverView.setImageBitmap(result);
                                holder.coverView.startAnimation(animation);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }

        animateView(holder.itemView, p);
    }

    protected AlbumViewHolder createView(int position, ViewGroup parent) {
        ViewGroup row = (ViewGroup) inflateView(R.layout.item_album, parent);
        ImageView cover = (ImageView) inflateView(ResourceUtils.resolveAttrResId(R.attr.layout_album_image, context), row);
        AlbumViewHolder holder = new AlbumViewHolder(row, cover);
        // The cover was inflated with the row as parent, then inserted at index 0 so it comes
        // before the row's other children.
        row.addView(cover, 0);
        return holder;
    }
}
