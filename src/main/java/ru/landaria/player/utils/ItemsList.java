/*
 * Enumerates the kinds of track lists, each with an isSaved flag and a selection group: 1 for the
 * local kinds and EntryFolder, 2 for the sixteen Vk kinds, and 3 for the DropBox kinds. isSaved is
 * true only for the five constants whose names contain Saved.
 */
package ru.landaria.player.Utils;

/**
 * Constant order matters, because ListTracksFragment stores ordinal() in its arguments under
 * "icon".
 */
public enum ItemsList {
    //local
    AllTracks(false, 1),
    Album(false, 1),
    Artist(false, 1),
    PlsFile(false, 1),
    Genre(false, 1),
    Playlist(false, 1),
    Folders(false, 1),
    //Vk
    MyMusicVk(false, 2),
    MyPlaylistsVk(false, 2),
    FriendsMusicVk(false, 2),
    GroupsMusicVk(false, 2),
    PopularVk(false, 2),
    SearchVk(false, 2),
    SavedVk(true, 2),
    MyWallVk(false, 2),
    MySavedVk(true, 2),
    FriendsWallVk(false, 2),
    FriendsPlaylistVk(false, 2),
    FriendsSavedVk(true, 2),
    GroupsWallVk(false, 2),
    GroupsPlaylistsVk(false, 2),
    GroupsSavedVk(true, 2),
    RecommendedVk(false, 2),
    //entry
    EntryFolder(false, 1),
    //drop
    DropBoxFolders(false, 3),
    DropBoxSaved(true, 3),
    DropBoxPlaylist(false, 3);

    public final boolean isSaved;
    public final int selection;

    ItemsList(boolean isSaved, int selection) {
        this.isSaved = isSaved;
        this.selection = selection;
    }
}
