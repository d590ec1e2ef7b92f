/*
 * Loads one cover image off the main thread for a CoversDialog and hands it back for a given
 * position. doInBackground() fetches the bitmap synchronously through the dialog's imageLoader
 * with memory and disk caching turned off. onPostExecute() then shows an error toast for a null
 * result or passes the bitmap to setCoverBitmap().
 */
package ru.landaria.player.Dialogs;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import ru.landaria.player.R;
import ru.landaria.player.utils.ToastUtils;

class CoverLoadTask extends AsyncTask<Void, Float, Bitmap> {


    final CoversDialog dialog;
    private final int position;
    private final String url;

    public CoverLoadTask(CoversDialog dialog, int position, String url) {
        super();
        this.dialog = dialog;

        this.position = position;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        return loadCover(voids);
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        showCover(bmp);
    }


    protected Bitmap loadCover(Void... voids) {
        DisplayImageOptions opts = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();

        return dialog.imageLoader.loadImageSync(url, opts);
    }

    protected void showCover(Bitmap bmp) {
        super.onPostExecute(bmp);

        if (bmp == null) {
            // The toast is skipped while the dialog reports itself unavailable, so a failure after
            // it is gone stays silent.
            if (!dialog.isUnavailable())
                ToastUtils.showShort(dialog.getString(R.string.error));
        } else
            dialog.setCoverBitmap(position, bmp);
    }

}
