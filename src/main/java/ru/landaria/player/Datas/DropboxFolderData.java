package ru.landaria.player.Datas;

/**
 * A sub-folder row of a Dropbox folder list: its path, shown name and file count.
 */
public class DropboxFolderData {
    public String path;
    public String title;
    public String name;
    public int count;
    public int trackCount;
}
