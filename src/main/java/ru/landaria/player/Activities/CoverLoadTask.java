/*
 * Loads one track's cover off the main thread at the requested size, optionally blurs it and takes
 * its average color, then hands the result to the lock screen. doInBackground and onPostExecute
 * only forward to loadCover and onCoverLoaded, so the work and the delivery can be read apart.
 */
package ru.landaria.player.Activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.BitmapBlur;

class CoverLoadTask extends AsyncTask<Void, Void, Object[]> {
    final LockScreenActivity activity;

    private final Audio audio;
    private final int width;
    private final int height;
    private final boolean needPalette;
    private final int blurRadius;

    public CoverLoadTask(LockScreenActivity activity, Audio audio, int width, int height, boolean needPalette, int blurRadius) {
        this.activity = activity;
        this.audio = audio;
        this.width = width;
        this.height = height;
        this.needPalette = needPalette;
        this.blurRadius = blurRadius;
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        return loadCover(params);
    }

    @Override
    protected void onPostExecute(Object[] objects) {
        onCoverLoaded(objects);
    }

    /**
     * Returns null when no album art is found. Otherwise it returns an array whose slot 0 holds
     * the bitmap to show and whose slot 1 holds the average color, or null when that color is not
     * wanted or is disabled.
     */
    protected Object[] loadCover(Void... params) {
        Bitmap bitmap = AlbumArtLoader.loadAlbumArt(audio, width, height, false);
        Object[] result = null;
        if (bitmap != null) {
            result = new Object[3];
            // The color is taken from the unblurred bitmap, before that bitmap may be recycled
            // below.
            if (needPalette) {
                result[1] = AbsMainActivity.averageColorEnabled ?
                        SecondaryPlayerActivity.getAverageBitmapColor(bitmap) : null;
            }
            if (blurRadius != 0) {
                result[0] = BitmapBlur.blur(bitmap, blurRadius);
                // The source is recycled only when a blurred copy replaces it; with radius 0 the
                // same bitmap is shown and must stay alive.
                bitmap.recycle();
            } else {
                result[0] = bitmap;
            }
        }
        return result;
    }

    protected void onCoverLoaded(Object[] result) {
        super.onPostExecute(result);
        if (!activity.isActive()) {
            // A null result means no art, so the default cover is used; slot 1 may be null, which
            // the Integer cast allows.
            if (result == null) {
                activity.showDefaultCover();
            } else {
                activity.showCover((Bitmap) result[0], (Integer) result[1]);
            }
        }
    }

}
