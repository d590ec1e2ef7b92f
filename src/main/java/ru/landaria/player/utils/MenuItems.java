/*
 * Names the selectable menu entries, each identified by its constant and ordinal.
 */
package ru.landaria.player.utils;

public enum MenuItems {
    Current, AllMusic, Albums, Artists, Genres, Playlists, Folders, CurrentVk, MyMusicVk, FriendsVk, GroupsVk, PopularVk, RecommendedVk, SearchVk, SavedVk, CurrentDropbox, FolderDropbox, PlaylistDropbox, SavedDropbox;
}
