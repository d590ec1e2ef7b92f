/*
 * Navigation menu entries, each with its position within its section and the section it opens.
 * Order restarts at 0 in every section.
 */
package ru.landaria.player.Datas.enums;

public enum MenuItem {
    Current(0, ListSection.PHONE),
    AllMusic(1, ListSection.PHONE),
    Albums(2, ListSection.PHONE),
    Artists(3, ListSection.PHONE),
    Genres(4, ListSection.PHONE),
    Playlists(5, ListSection.PHONE),
    Folders(6, ListSection.PHONE),
    CurrentVk(0, ListSection.VK),
    MyMusicVk(1, ListSection.VK),
    FriendsVk(2, ListSection.VK),
    GroupsVk(3, ListSection.VK),
    PopularVk(4, ListSection.VK),
    RecommendedVk(5, ListSection.VK),
    SearchVk(6, ListSection.VK),
    SavedVk(7, ListSection.VK),
    CurrentDropbox(0, ListSection.DROPBOX),
    FoldersDropbox(1, ListSection.DROPBOX),
    PlaylistDropbox(2, ListSection.DROPBOX),
    SavedDropbox(3, ListSection.DROPBOX),
    Settings(0, null),
    Equalizer(1, null);

    /**
     * Position within the entry's own section, so values repeat across the enum.
     */
    public final int order;
    /**
     * Null for Settings and Equalizer, which belong to no list section.
     */
    public final ListSection section;

    MenuItem(int order, ListSection section) {
        this.order = order;
        this.section = section;
    }
}
