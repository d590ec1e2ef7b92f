/*
 * Enumerates the kinds of track list the player can show, each tied to the ListSection it belongs
 * to. Predicates group the saved lists and the lists that behave like playlists. Ordinals are
 * stored in preferences and parcels and read back through ofIndex, so reordering or inserting
 * constants changes what stored indexes mean.
 */
package ru.landaria.player.Datas.enums;

public enum ItemList {
    AllTracks(ListSection.PHONE),
    Album(ListSection.PHONE),
    Artist(ListSection.PHONE),
    PlsFile(ListSection.PHONE),
    Genre(ListSection.PHONE),
    Playlist(ListSection.PHONE),
    Folders(ListSection.PHONE),
    MyMusicVk(ListSection.VK),
    MyPlaylistsVk(ListSection.VK),
    FriendsMusicVk(ListSection.VK),
    GroupsMusicVk(ListSection.VK),
    PopularVk(ListSection.VK),
    SearchVk(ListSection.VK),
    SavedVk(ListSection.VK),
    MyWallVk(ListSection.VK),
    MySavedVk(ListSection.VK),
    FriendsWallVk(ListSection.VK),
    FriendsPlaylistVk(ListSection.VK),
    FriendsSavedVk(ListSection.VK),
    GroupsWallVk(ListSection.VK),
    GroupsPlaylistsVk(ListSection.VK),
    GroupsSavedVk(ListSection.VK),
    RecommendedVk(ListSection.VK),
    EntryFolder(ListSection.PHONE),
    DropboxFolders(ListSection.DROPBOX),
    DropboxSaved(ListSection.DROPBOX),
    DropboxPlaylist(ListSection.DROPBOX),
    RecentlyAdded(ListSection.PHONE);

    public static ItemList ofIndex(int index) {
        // There are 28 constants, so any index outside 0..27 throws
        // ArrayIndexOutOfBoundsException.
        return values()[index];
    }

    public final ListSection section;

    ItemList(ListSection section) {
        this.section = section;
    }

    public boolean isSavedVk() {
        return this == SavedVk
                || this == MySavedVk
                || this == FriendsSavedVk
                || this == GroupsSavedVk;
    }

    public boolean isDropboxSaved() {
        return this == DropboxSaved;
    }

    /**
     * True for the four VK saved lists (SavedVk, MySavedVk, FriendsSavedVk, GroupsSavedVk) and for
     * DropboxSaved.
     */
    public boolean isSavedAny() {
        return isSavedVk() || isDropboxSaved();
    }

    /**
     * Static and built only from identity comparisons, so a null argument returns false. The set
     * covers every saved list plus MyMusicVk, MyPlaylistsVk, Playlist and DropboxPlaylist.
     */
    public static boolean isPlaylistLike(ItemList list) {
        return list == MyMusicVk
                || list == MyPlaylistsVk
                || list == MySavedVk
                || list == FriendsSavedVk
                || list == GroupsSavedVk
                || list == SavedVk
                || list == Playlist
                || list == DropboxSaved
                || list == DropboxPlaylist;
    }
}
