package ru.landaria.player.Fragments;

import ru.landaria.player.Datas.AppSettings.CoverArt;

/**
 * Immutable entry; flag is a boxed Boolean, so it can be true, false or null.
 */
public class TrackEntry {
    public final CoverArt track;
    public final String name;
    public final Boolean flag;

    public TrackEntry(CoverArt track, String name, Boolean flag) {
        this.track = track;
        this.name = name;
        this.flag = flag;
    }
}
