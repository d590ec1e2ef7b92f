/*
 * Loads album-art bitmaps for tracks. It first looks up a stored image path in PlayerDatabase
 * under PlayerDatabase.getImageKey, then falls back to the picture embedded in the audio tags or a
 * picture file in the track's folder. Decoding is two-pass: bounds only, then a subsampled decode
 * sized by calculateInSampleSize. The stored values "no_media" and "deleted_image_path" are
 * markers and are never decoded. Embedded art is written into the album-art folder and its path is
 * saved, so later lookups hit the database row instead of re-reading tags. A separate helper
 * downloads a URL into a file through the shared VkApi HTTP client.
 */
package ru.landaria.player.utils;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

import ru.landaria.player.App;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Fragments.PlaybackFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;

public final class AlbumArtLoader {

    /**
     * Wraps the plain File so the download goes through the same NeoFile output path.
     */
    public static void downloadToFile(String url, File file) {
        downloadTo(url, new NeoFile(file));
    }

    /**
     * Failures at any step are logged through AppLog and swallowed, so callers get no signal that
     * the download failed.
     */
    public static void downloadTo(String url, NeoFile file) {
        Request request = new Request.Builder()
                .url(url)
                .get().build();

        Response response = null;
        OutputStream fos = null;
        okio.BufferedSink source = null;

        try {
            response = VkApi.client.newCall(request).execute();
            fos = file.openOutput(false);
            source = okio.Okio.buffer(okio.Okio.sink(fos));
            // Copies the entire response body into the buffered sink.
            source.writeAll(response.body().source());
        } catch (Exception e) {
            AppLog.logError(e);
        } finally {
            // Each null check covers a failure before that resource was opened. The buffered sink
            // is closed before the raw stream so its buffered bytes reach the stream first.
            if (response != null) {
                response.close();
            }
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The "folderalbumart" preference overrides the default "album_arts" downloads subfolder. With
     * create set, mkdirs ensures the folder exists, and its result is ignored.
     */
    public static String getAlbumArtFolder(boolean create) {
        String albumArtFolder = App.getPreferences().getString("folderalbumart", null);
        if (albumArtFolder == null) {
            albumArtFolder = TrackFiles.getDownloadsSubdir("album_arts");
        }
        if (create) {
            new File(albumArtFolder).mkdirs();
        }
        return albumArtFolder;
    }

    /**
     * Returns the larger of the rounded height and width ratios, or 1 when the request is
     * non-positive or the image already fits. For example, an 800-high, 1000-wide image with a
     * 200x200 request gives round(4.0)=4 and round(5.0)=5, so the result is 5. BitmapFactory then
     * rounds this down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (reqWidth <= 0 || reqHeight <= 0) {
            return 1;
        }

        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            inSampleSize = Math.round((float) height / reqHeight);
            int widthSampleSize = Math.round((float) width / reqWidth);
            // Uses the larger of the two ratios
            if (inSampleSize <= widthSampleSize) {
                inSampleSize = widthSampleSize;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns null for the two marker paths. The first decode only fills outWidth and outHeight
     * because inJustDecodeBounds is set, and the second decode produces the subsampled bitmap.
     */
    public static Bitmap decodeFile(String path, int thumbWidth, int thumbHeight) {
        Bitmap thumb = null;
        if (!"no_media".equals(path) && !"deleted_image_path".equals(path)) {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inSampleSize = calculateInSampleSize(opts, thumbWidth, thumbHeight);
            opts.inJustDecodeBounds = false;

            thumb = decodeFile(path, opts);
        }
        return thumb;
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options opts) {
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Same two-pass decode as decodeFile, applied to an in-memory image. data must not be null,
     * since data.length is read directly.
     */
    public static Bitmap decodeBytes(byte[] data, int w, int h) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        opts.inSampleSize = calculateInSampleSize(opts, w, h);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /**
     * Keeps the aspect ratio with integer arithmetic: a 400x300 bitmap scaled to width 200 gives a
     * height of 200*300/400 = 150.
     */
    public static Bitmap scaleToWidth(Bitmap bitmap, int newWidth) {
        int oldWidth = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newHeight = newWidth * height / oldWidth;
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    /**
     * Returns null when path is null or no picture is found in the track's folder.
     */
    public static Bitmap loadForPath(String path, int width, int height) {
        Bitmap thumb = null;
        if (path != null) {
            String imagePath = getPicturePath(path);
            if (!TextUtils.isEmpty(imagePath)) {
                thumb = decodeFile(imagePath, width, height);
            }
        }
        return thumb;
    }

    /**
     * Looks for a picture in the track's parent directory, and returns null when the path has no
     * parent.
     */
    public static String getPicturePath(String filePath) {
        String dir = TrackFiles.parentPath(filePath);
        return dir == null ? null : MainActivity.getPicturePathInFolder(dir);
    }

    /**
     * Reads the picture embedded in the file's tags and records the outcome in the database under
     * dbField either way. The stored value is the written file's path, or an empty string when
     * there is no picture. That row makes later loadFromCacheOrTags calls skip tag reading.
     */
    public static Bitmap extractEmbeddedArt(String dbField, String path, int width, int height) throws IOException {
        Bitmap thumb = null;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        byte[] pictureBytes = null;
        try {
            retriever.setDataSource(path);
            pictureBytes = retriever.getEmbeddedPicture();
        } catch (Exception ignored) {
        }
        // Reached on every path, because any exception from setDataSource or getEmbeddedPicture is
        // swallowed and leaves pictureBytes null.
        retriever.release();
        AppLog.logInfo("getBitmapFromTagAndWriteToDb audioPath = " + path + " id = " + dbField + " isPic = " + (pictureBytes != null));
        if (pictureBytes != null) {
            // The file name is the sanitized database key inside the album-art folder, and the
            // folder is created if missing.
            final NeoFile precached = NeoFile.fromPath(getAlbumArtFolder(true)).child(TrackFiles.sanitizeFileName(dbField));
            PackageUtils.writeBytesTo(pictureBytes, precached);
            PlayerDatabase.getInstance().saveImage(dbField, precached.getPath(), "", false);
            thumb = decodeBytes(pictureBytes, width, height);
        } else {
            PlayerDatabase.getInstance().saveImage(dbField, "", "", false);
        }
        return thumb;
    }

    /**
     * Prefers the path stored in the database and falls back to a picture in the track's folder
     * when none is stored.
     */
    public static String getAlbumArtPath(Audio audio) {
        final String id = PlayerDatabase.getImageKey(audio);
        final PlayerDatabase dbHelper = PlayerDatabase.getInstance();
        String path = dbHelper.getImagePath(id);
        if (path == null) {
            path = getPicturePath(audio.getPath());
        }
        return path;
    }

    /**
     * Tracks where isVk() or isRemote() is true are served only from the database image row, never
     * from tags or folder pictures. All other tracks go through loadFromCacheOrTags.
     */
    public static Bitmap loadAlbumArt(Audio audio, int width, int height, boolean needArtTags) {
        Bitmap thumb = null;
        final boolean blocked = audio.isVk();
        if (blocked || audio.isRemote()) {
            // For isVk() tracks, the album name is replaced from cache before the image key is
            // computed.
            if (blocked) {
                resolveAlbumName(audio);
            }
            final String id = PlayerDatabase.getImageKey(audio);
            final PlayerDatabase dbHelper = PlayerDatabase.getInstance();
            Cursor cursor = null;
            try {
                cursor = dbHelper.queryImage(id);
                if (cursor.moveToFirst()) {
                    final String path = cursor.getString(0);
                    if (!TextUtils.isEmpty(path) && !path.equals("no_media") &&
                            !path.equals("deleted_image_path")) {
                        // A stored path whose file is gone deletes the row and yields null for
                        // this call.
                        if (!new File(path).exists()) {
                            dbHelper.deleteImage(id);
                        } else {
                            thumb = decodeFile(path, width, height);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            thumb = loadFromCacheOrTags(audio, PlayerDatabase.getImageKey(audio), audio.getPath(), width, height, needArtTags);
        }
        return thumb;
    }

    /**
     * The cast relies on being called only for isVk() tracks. An empty cached "album" field leaves
     * the current album unchanged.
     */
    private static void resolveAlbumName(Audio audio) {
        AudioVk audioVk = (AudioVk) audio;
        final String album = PlayerDatabase.getInstance().getCachedField(audioVk.getId(), audioVk.getOwnerId(), "album");
        if (!TextUtils.isEmpty(album)) {
            audio.setAlbum(album);
        }
    }

    /**
     * With a database row: an empty value or "no_media" falls back to the folder picture,
     * "deleted_image_path" yields null, and any other path is decoded, or its row is deleted if
     * the file is missing. Without a row: needArtTags reads embedded art, falling back to the
     * folder picture, and otherwise the folder picture is used directly.
     */
    public static Bitmap loadFromCacheOrTags(Audio audio, String id, String path, int width, int height, boolean needArtTags) {
        Cursor cursor = null;
        Bitmap thumb = null;
        try {
            cursor = PlayerDatabase.getInstance().queryImage(id);
            if (cursor.moveToFirst()) {
                final String imagePath = cursor.getString(0);
                if (TextUtils.isEmpty(imagePath)) {
                    thumb = AlbumArtLoader.loadForPath(path, width, height);
                } else if ("deleted_image_path".equals(imagePath)) {
                    thumb = null;
                } else if ("no_media".equals(imagePath)) {
                    thumb = AlbumArtLoader.loadForPath(path, width, height);
                } else {
                    final File file = new File(imagePath);
                    if (!file.exists()) {
                        PlayerDatabase.getInstance().deleteImage(id);
                    } else {
                        thumb = decodeFile(imagePath, width, height);
                    }
                }
            } else {
                if (needArtTags) {
                    final Bitmap embedded = extractEmbeddedArt(id, path, width, height);
                    if (embedded == null) {
                        thumb = AlbumArtLoader.loadForPath(path, width, height);
                    } else {
                        // Newly extracted embedded art asks PlayingService to reload its image,
                        // but only in compact playback mode and when an audio object was passed.
                        if (PlaybackFragment.isCompact() && audio != null) {
                            App.getInstance().startService(new Intent(App.getInstance(),
                                    PlayingService.class).setAction("ru.landaria.player.action.reload_image"));
                        }
                        thumb = embedded;
                    }
                } else {
                    thumb = AlbumArtLoader.loadForPath(path, width, height);
                }
            }
        } catch (Throwable e) {
            AppLog.logError(e);
            Crashlytics.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumb;
    }
}
