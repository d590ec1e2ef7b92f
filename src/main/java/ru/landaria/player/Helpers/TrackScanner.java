/*
 * Walks each given folder tree and records every audio file with a non-empty title tag as a row in
 * a PlayerDatabase table, then reads album information for it through PlayingService. execute
 * compiles one insert statement, scans the roots in order and closes the statement, so the insert
 * path works only during execute. pathPrefixLength is reset for each root, so stored paths are
 * relative to that root, while local_url keeps the full path. Tag text goes through applyEncoding
 * with the charset name read from preferences when the scanner is built.
 */
package ru.landaria.player.Helpers;

import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.File;

import ru.landaria.player.App;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.IoAction;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.TrackFiles;

public class TrackScanner implements IoAction {

    private final String[] folders;
    private final String encoding;
    private final boolean coversWithoutExt;
    private final String tagEncoding;
    /**
     * Compiled in prepareStatement and reused for every file; null before and after execute.
     */
    private SQLiteStatement insertStatement;
    private int pathPrefixLength;

    public TrackScanner(String... folders) {
        this.folders = folders;
        encoding = PrefFragment.getCharsetName(App.getPreferences());
        coversWithoutExt = App.getPreferences().getBoolean("coverswithoutext", true);
        tagEncoding = AlbumArtLoader.getAlbumArtFolder(true);
    }

    @Override
    public void execute() {
        prepareStatement();
        for (String path : folders) {
            // The trailing slash is excluded so the relative path keeps its leading '/': roots
            // "/sdcard/Music/" and "/sdcard/Music" both give 13, and "/sdcard/Music/a.mp3" becomes
            // "/a.mp3".
            pathPrefixLength = path.endsWith("/") ? path.length() - 1 : path.length();
            scanDirectory(new File(path));
        }
        closeStatement();
    }

    private void prepareStatement() {
        insertStatement = PlayerDatabase.getInstance().database.compileStatement(MediaScanTask.buildInsertQuery("dropbox_folders", new String[]{
                "type", "_data", "parent", "title", "artist",
                "album", "composer", "bitrate", "duration", "local_url"
        }));
        // Column 1, type, is always 2; the binding persists because insertTrack rebinds only
        // positions 2 to 10.
        insertStatement.bindLong(1, 2L);
    }

    private void closeStatement() {
        if (insertStatement != null) {
            insertStatement.close();
            insertStatement = null;
        }
    }

    // Path relative to the scanned root folder
    private String relativePath(String local) {
        return local.substring(pathPrefixLength);
    }

    private void insertTrack(String data) {
        TagEncData tagData = TagEncData.readTagsDefault(data);
        // Files without a title tag are skipped entirely: no row and no album info lookup.
        if (TextUtils.isEmpty(tagData.title)) return;

        tagData.applyEncoding(encoding);
        String relative = relativePath(data);

        insertStatement.bindString(2, relative);
        insertStatement.bindString(3, TrackFiles.parentPath(relative));
        insertStatement.bindString(4, tagData.title);
        insertStatement.bindString(5, unknownIfEmpty(tagData.artist));
        insertStatement.bindString(6, unknownIfEmpty(tagData.album));
        insertStatement.bindString(7, unknownIfEmpty(tagData.genre));
        insertStatement.bindLong(8, tagData.bitrate);
        insertStatement.bindLong(9, tagData.duration);
        insertStatement.bindString(10, data);

        // Only the insert itself is serialized, on the PlayerDatabase class monitor, against any
        // other code locking the same object.
        synchronized (PlayerDatabase.class) {
            insertStatement.executeInsert();
        }

        PlayingService.readAlbumInfo(data, tagData.artist, tagData.title, coversWithoutExt, tagEncoding, false);
    }

    private static String unknownIfEmpty(String value) {
        return TextUtils.isEmpty(value) ? "<unknown>" : value;
    }

    private void scanDirectory(File root) {
        File[] children = root.listFiles();
        // listFiles returns null for unreadable paths or non-directories; such folders, like empty
        // ones, are skipped without error.
        if (children == null || children.length <= 0) return;

        for (File child : children) {
            if (child.isDirectory()) {
                scanDirectory(child);
            } else {
                String path = child.getAbsolutePath();
                if (TrackFiles.isAudioFile(path)) {
                    insertTrack(path);
                }
            }
        }
    }
}
