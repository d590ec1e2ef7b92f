package ru.landaria.player.Fragments;

import ru.landaria.player.Datas.AppSettings.CoverArt;

/**
 * Immutable entry; downloadAllowed is a boxed Boolean, so it can be true, false or null.
 */
public class TrackEntry {
    public final CoverArt cover;
    public final String imageKey;
    public final Boolean downloadAllowed;

    public TrackEntry(CoverArt cover, String imageKey, Boolean downloadAllowed) {
        this.cover = cover;
        this.imageKey = imageKey;
        this.downloadAllowed = downloadAllowed;
    }
}
