/*
 * Callback for a changed name or changed playback data.
 */
package ru.landaria.player.Fragments;

public interface PlaybackCallback {
    void onNameChanged(String name);

    void onDataChanged();
}
