/*
 * Names the four panel entries: Music, Wall, Playlist and Saved.
 */
package ru.landaria.player.utils;

public enum PanelItems {
    Music, Wall, Playlist, Saved
}
