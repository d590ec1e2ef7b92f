/*
 * Static helpers for a wearable media player. They pack ints and longs into big-endian bytes and
 * read them back, and format a seconds count as a clock string. They also derive a bright dominant
 * colour from a bitmap and build two kinds of colour filter. Asset loading runs as a chain:
 * loadBitmap calls fetchAsset, which asks the Wearable DataApi for the asset's stream and reports
 * the result through a callback.
 */
package ru.landaria.player.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {

    /**
     * Both filters are built once, when the class loads, from the same grey; one multiplies by it
     * and the other goes through a colour matrix.
     */
    public static final ColorFilter tintFilter = createTintFilter(0xff7c7c7c);
    public static final ColorFilter colorMatrixFilter = colorToMatrixFilter(0xff7c7c7c);

    /**
     * Most significant byte first; for example, 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int input) {
        return new byte[]{
                (byte) (input >> 24),
                (byte) (input >> 16),
                (byte) (input >> 8),
                (byte) (input)
        };
    }

    private static int[] getBitmapPixels(Bitmap bitmap) {
        // One int per pixel in row order, with the stride equal to the width.
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * Writes eight big-endian bytes at result[offset] through result[offset + 7]; the array must
     * have that room, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static void writeLong(long input, byte[] result, int offset) {

        result[offset] = (byte) ((input >> 56) & 0xFF);
        result[offset + 1] = (byte) ((input >> 48) & 0xFF);
        result[offset + 2] = (byte) ((input >> 40) & 0xFF);
        result[offset + 3] = (byte) ((input >> 32) & 0xFF);
        result[offset + 4] = (byte) ((input >> 24) & 0xFF);
        result[offset + 5] = (byte) ((input >> 16) & 0xFF);
        result[offset + 6] = (byte) ((input >> 8) & 0xFF);
        result[offset + 7] = (byte) ((input) & 0xFF);
    }

    public static byte[] longToBytes(long input) {
        return new byte[]{
                (byte) ((input >> 56) & 0xFF),
                (byte) ((input >> 48) & 0xFF),
                (byte) ((input >> 40) & 0xFF),
                (byte) ((input >> 32) & 0xFF),
                (byte) ((input >> 24) & 0xFF),
                (byte) ((input >> 16) & 0xFF),
                (byte) ((input >> 8) & 0xFF),
                (byte) (input & 0xFF)
        };
    }

    /**
     * Fractions are dropped and minutes are not zero-padded. For 3725.9, hours is 1, min is 125 /
     * 60 = 2 and sec is 5, giving "1:2:05"; 75 gives "1:15".
     */
    public static String formatTime(float time) {
        StringBuilder stringBuilder = new StringBuilder();
        int hours = (int) (time / 3600);
        int min = (int) (time % 3600) / 60;
        int sec = (int) ((time % 3600) % 60);

        if (hours > 0) {
            stringBuilder.append(hours).append(":");
        }
        stringBuilder.append(min).append(":");
        if (sec < 10) {
            stringBuilder.append("0").append(sec);
        } else {
            stringBuilder.append(sec);
        }
        return stringBuilder.toString();
    }

    public static int getDominantColor(Bitmap bitmap) {
        // Filtered downscaling to 25 pixels gives a cheap average, and n is never zero.
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 5, 5, true);

        int[] pixels = getBitmapPixels(newBitmap);
        int n = pixels.length;
        int r = 0;
        int g = 0;
        int b = 0;

        // Each sum is at most 25 * 255, so int cannot overflow.
        for (int pixel : pixels) {
            r += Color.red(pixel);
            g += Color.green(pixel);
            b += Color.blue(pixel);
        }
        newBitmap.recycle();
        float[] hsv = new float[3];

        // Integer division truncates each channel average.
        Color.RGBToHSV(r / n, g / n, b / n, hsv);

        // raise weak saturation and keep the colour bright enough
        if (hsv[1] < 0.4f) {
            // The exponent below 1 lifts low values: 0.1 becomes about 0.28, while 0.2 would
            // become about 0.41 and is capped at 0.4; zero saturation stays zero.
            hsv[1] = Math.min(((float) Math.pow(hsv[1], 0.5555555555555556)), 0.4f);
        }
        if (hsv[2] < 0.75f) {
            hsv[2] = 0.75f;
        }
        return Color.HSVToColor(hsv);
    }

    public static int bytesToInt(byte[] bytes) {
        // Reverses intToBytes and needs at least four bytes. Masking stops the lower bytes from
        // sign-extending, and the sign of bytes[0] sets bit 31.
        return (bytes[0] << 24) | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    public static int packInt(byte hibyte, byte himidbyte, byte lomidbyte, byte lobyte) {
        return (hibyte << 24) | (himidbyte & 0xFF) << 16 | (lomidbyte & 0xFF) << 8 | (lobyte & 0xFF);
    }

    public static ColorFilter colorToMatrixFilter(int color) {
        return createColorMatrixFilter(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Each output channel becomes the sum R + G + B times that channel's 0..1 factor, and alpha is
     * kept. With grey 124 the factor is about 0.49, so white (765) clamps to 255.
     */
    public static ColorFilter createColorMatrixFilter(float r, float g, float b) {
        r /= 255f;
        g /= 255f;
        b /= 255f;
        float[] matrix = {r, r, r, 0, 0, g, g, g, 0, 0, b, b, b, 0, 0, 0, 0, 0, 1, 0};
        return new ColorMatrixColorFilter(matrix);
    }

    public static ColorFilter createTintFilter(int color) {
        // MULTIPLY scales every channel of the drawn pixel by the matching channel of the colour.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public static void fetchAsset(GoogleApiClient client, Asset asset, final AssetCallback assetCallback) {
        // A null asset returns without calling either callback.
        if (asset == null) {
            return;
        }
        Wearable.DataApi.getFdForAsset(client, asset).setResultCallback(new ResultCallback<DataApi.GetFdForAssetResult>() {
            @Override
            public void onResult(DataApi.GetFdForAssetResult loadAssetResult) {
                if (loadAssetResult.getStatus().isSuccess()) {
                    // The receiver gets an open stream and is responsible for closing it.
                    assetCallback.onSuccess(loadAssetResult.getInputStream());
                } else {
                    assetCallback.onFailure();
                }
            }
        });
    }

    /**
     * Decodes the asset and hands the bitmap to the callback; a failed fetch gives null.
     */
    public static void loadBitmap(GoogleApiClient client, Asset asset, final ImageCallback callback) {
        fetchAsset(client, asset, new AssetCallback() {
            @Override
            public void onSuccess(InputStream stream) {
                // The finally block closes the stream even when decoding throws; decodeStream
                // returns null for data it cannot decode.
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // The bitmap can be null here when the data was not a decodable image.
                callback.onImageLoaded(bitmap);
            }

            @Override
            public void onFailure() {
                // A failed fetch reports null, the same as undecodable data.
                callback.onImageLoaded(null);
            }
        });
    }
}
