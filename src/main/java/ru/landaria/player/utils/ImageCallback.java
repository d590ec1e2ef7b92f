package ru.landaria.player.utils;

import android.graphics.Bitmap;

/**
 * Receives the bitmap decoded by {@link MediaUtils#loadBitmap}; null when the fetch failed.
 */
public interface ImageCallback {
    void onImageLoaded(Bitmap bitmap);
}
