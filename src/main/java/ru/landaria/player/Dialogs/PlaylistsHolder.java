package ru.landaria.player.Dialogs;

import java.util.ArrayList;

/**
 * Keeps the playlists of AbsToPlaylistDialog across its recreation: put on save, get on restore.
 */
class PlaylistsHolder {
    private static ArrayList playlists;

    static ArrayList get() {
        return playlists;
    }

    static void put(ArrayList list) {
        playlists = list;
    }
}
