package ru.landaria.player.Apis;

import java.util.HashMap;

/** Hears a LyricsGetter search on the main thread. */
public interface LyricsCallback {
    /** Lyrics by track (Audio to text); empty when nothing was found. */
    void onLyricsLoaded(HashMap map);

    void onError(Throwable error);
}
