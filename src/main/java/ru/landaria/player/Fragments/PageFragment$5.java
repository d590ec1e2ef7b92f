package ru.landaria.player.Fragments;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AppSettings.CoverArt;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.AlbumArtLoader;

/**
 * Background loader for one page's cover. It runs off the main thread and returns a TrackEntry.
 */
final class PageFragment$5 implements Callable {
    final Audio track;
    final int imageSize;
    final boolean loadAlbum;
    final int position;
    final String trackKey;

    PageFragment$5(final Audio track, final int imageSize, final boolean loadAlbum, final int position, final String trackKey) {
        this.track = track;
        this.imageSize = imageSize;
        this.loadAlbum = loadAlbum;
        this.position = position;
        this.trackKey = trackKey;
    }

    @Override
    public Object call() {
        return loadImageData();
    }

    /**
     * Art is decoded at imageSize by imageSize. On a miss, downloadAllowed is null when loadAlbum
     * is false, otherwise whether a download is allowed. On a hit, the cover colour is the bitmap's average
     * when averageColorEnabled is set, else a colour picked by page position. imageKey comes from
     * PlayerDatabase.
     */
    public TrackEntry loadImageData() {
        Bitmap bitmap = AlbumArtLoader.loadAlbumArt(track, imageSize, imageSize, true);

        if (bitmap == null) {
            Boolean downloadAllowed = loadAlbum ?
                    PlayingService.isCoverDownloadAllowed(track) : null;

            return new TrackEntry(null, null, downloadAllowed);
        } else {
            CoverArt cover = new CoverArt(bitmap, AbsMainActivity.averageColorEnabled ?
                    AbsMainActivity.getAverageBitmapColor(bitmap) : AbsMainActivity.getColorByIndex(position), trackKey);
            String imageKey = PlayerDatabase.getInstance().getImagePath(trackKey);

            return new TrackEntry(cover, imageKey, null);
        }
    }
}
