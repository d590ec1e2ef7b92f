/*
 * Fills the local track table from storage as a background worker. doWork picks one of two paths:
 * a fast scan that copies MediaStore's music rows straight into alltracks, or a full scan that
 * hands folders to the native scanner in MainActivity. That scanner calls back into a
 * TrackScanListener, which writes rows through one shared compiled INSERT OR REPLACE statement.
 * Each scan runs inside a single non-exclusive transaction that also resets or prunes tracks, so a
 * failure rolls the table back. After a full scan, cue-split duplicates are removed, folders and
 * the recently added playlist are rebuilt, and a starting folder and MediaStore playlists are
 * saved once.
 */
package ru.landaria.player.Tasks;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.landaria.player.App;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.utils.DeviceUtils;
import ru.landaria.player.utils.StorageUtils;
import ru.landaria.player.utils.TrackFiles;

public class MediaScanTask extends WorkerThread {
    /**
     * Chooses the native folder scan over the MediaStore copy in doWork; runScan has its own
     * fullScan parameter that shadows this field inside it.
     */
    public final boolean fullScan;
    /**
     * When true and the table already holds tracks, runScan keeps the existing rows and lets the
     * scanner process only new or changed files; otherwise the table is reset first.
     */
    public final boolean skipUnchanged;

    public MediaScanTask(boolean fullScan, boolean skipUnchanged) {
        this.fullScan = fullScan;
        this.skipUnchanged = skipUnchanged;

        AppLog.logInfo("startMediaScanner fullScan = " + fullScan + " skipUnchanged = " + skipUnchanged);
    }

    /**
     * Only existing paths are kept, so the lists built by getScanPaths hold just what is present
     * on this device.
     */
    private static void addIfExists(String path, List pathsList) {
        File file = new File(path);
        if (file.exists()) {
            pathsList.add(path);
        }
    }

    /**
     * Deletes every path still left in tracks, which at the end of a skip-unchanged scan are the
     * stored entries the scanner never reported. Removal goes in chunks of at most 999 paths per
     * removeTracks call; 2500 leftovers go out as 999, 999, then 502.
     */
    public void deleteRemovedTracks(HashMap tracks, PlaylistDatabase db) {
        final int deleteCount = tracks.size();
        int deleteIndex = 0;
        AppLog.logInfo("onScanEnd called deleteCount = " + deleteCount);
        if (deleteCount > 0) {
            // The keys are the _data paths loaded in runScan; the stored dates in the map values
            // are not needed here.
            final String[] deletedTracks = (String[]) tracks.keySet().toArray(
                    new String[deleteCount]);

            final int maxTracksPerStatement = 999;
            while (deleteIndex < deleteCount) {
                String[] deleteTracks = new String[Math.min(deleteCount - deleteIndex,
                        maxTracksPerStatement)];
                System.arraycopy(deletedTracks, deleteIndex, deleteTracks, 0, deleteTracks.length);
                deleteIndex+=deleteTracks.length;
                db.removeTracks(deleteTracks);
            }
        }
    }

    /**
     * Any Throwable is logged and swallowed, so a failed scan ends the worker quietly, with its
     * transaction already rolled back by the scan's finally block.
     */
    @Override
    public void doWork() {
        try {

            if (fullScan) {
                performFullScan();
            } else {
                long time = System.currentTimeMillis();
                AppLog.logInfo("START FAST SCAN");
                performFastScan();
                AppLog.logInfo("END OF FAST SCAN time = " + (System.currentTimeMillis() - time));
            }

        } catch (Throwable ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * hasFilter is true exactly when a charset is set; tracks is null for a full reset scan and
     * the path-to-date map for a skip-unchanged scan.
     */
    private NativeScanListener createScanListener(final SQLiteStatement insertStatement, final String charset, final PlaylistDatabase database, final HashMap tracks) {
        return new TrackScanListener(this, charset != null, charset, database, tracks, insertStatement);
    }

    /**
     * Builds the extension list handed to the native scanner. The first flag, which callers fill
     * from the skipmp4 preference, drops ".mp4", and the second drops ".ogg" and ".oga"; for
     * example (true, false) yields the list with the ogg types but without mp4.
     */
    private String[] getAudioExtensions(boolean lessSec, boolean skipogg) {
        final String[] extensions;
        if (lessSec && skipogg) {
            extensions = new String[]{".mp1", ".mp2", ".mp3", ".wav", ".aif", ".aiff", ".aifc", ".mo3",
                    ".xm", ".mod", ".mo3", ".s3m", ".it", ".mtm", ".umx", ".flac", ".alac", ".mus",
                    ".kar", ".aac", ".m4a", ".m4b", ".wv", ".wvc", ".ape", ".mpc", ".mpp",
                    ".mp+", ".opus", ".spx"};
        } else if (lessSec) {
            extensions = new String[]{".mp1", ".mp2", ".mp3", ".wav", ".aif", ".aiff", ".aifc", ".mo3",
                    ".xm", ".mod", ".mo3", ".s3m", ".it", ".mtm", ".umx", ".flac", ".alac", ".mus",
                    ".kar", ".aac", ".m4a", ".m4b", ".wv", ".wvc", ".ape", ".mpc", ".mpp",
                    ".mp+", ".opus", ".spx", ".ogg", ".oga"};
        } else if (skipogg) {
            extensions = new String[]{".mp1", ".mp2", ".mp3", ".wav", ".aif", ".aiff", ".aifc", ".mo3",
                    ".xm", ".mod", ".mo3", ".s3m", ".it", ".mtm", ".umx", ".flac", ".alac", ".mus",
                    ".kar", ".aac", ".m4a", ".m4b", ".wv", ".wvc", ".ape", ".mpc", ".mpp",
                    ".mp+", ".opus", ".spx", ".mp4"};
        } else {
            extensions = new String[]{".mp1", ".mp2", ".mp3", ".wav", ".aif", ".aiff", ".aifc", ".mo3",
                    ".xm", ".mod", ".mo3", ".s3m", ".it", ".mtm", ".umx", ".flac", ".alac", ".mus",
                    ".kar", ".aac", ".m4a", ".m4b", ".wv", ".wvc", ".ape", ".mpc", ".mpp",
                    ".mp+", ".opus", ".spx", ".ogg", ".oga", ".mp4"};
        }
        return extensions;
    }

    /**
     * Removes whole-file rows that a cue sheet has split. The query collects each _data path that
     * has a row with time1 or time2 set, grouped so each path appears once, and the deletes then
     * remove rows for those paths whose time1 and time2 are both 0. A file with cue rows 0–240 and
     * 240–500 loses its plain 0/0 row and keeps the cue rows.
     */
    private void removeTimedTracks(PlaylistDatabase db) {
        Cursor cursor = db.database.query("alltracks", new String[]{"_data", "parent"}, "time1" + " != ? OR " + "time2" + " != ?",
                new String[]{"0", "0"}, "_data", null, null);
        if (cursor.moveToFirst()) {
            StringBuilder builder = new StringBuilder();
            builder.append("(")
                    .append("time1")
                    .append(" = 0 AND ")
                    .append("time2")
                    .append(" = 0) AND (");

            // The fixed prefix is saved once and restored with setLength and append at the start
            // of every batch.
            final String condition = builder.toString();
            int tracksCount = cursor.getCount();
            // At most 999 paths go into one statement, the default SQLite bound-parameter limit.
            while (tracksCount > 0) {
                int batchCount = Math.min(tracksCount, 999);
                String[] tracksPaths = new String[batchCount];
                builder.setLength(0);
                builder.append(condition);
                // The loop has no exit test. It stops after the batch's last path is bound, and
                // moveToFirst already guaranteed at least one row.
                for (int i = 0; ; i++) {
                    tracksPaths[i] = cursor.getString(0);
                    builder.append("_data")
                            .append(" = ?");
                    if (i < batchCount - 1) {
                        builder.append(" OR ");
                    } else {
                        builder.append(")");
                        break;
                    }
                    cursor.moveToNext();
                }

                db.database.delete("alltracks", builder.toString(), tracksPaths);
                // With 1500 timed paths the batches are 999 and then 501. The extra moveToNext
                // steps past the last path of a batch, since the inner loop stops on that row
                // without advancing.
                tracksCount -= batchCount;
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Maps the stored list position of the skip-short-time option to seconds: positions 0 to 5
     * become 0, 5, 10, 15, 20 and 30, so position 3 gives 15. Any other position throws
     * IllegalArgumentException, which ends the scan through doWork's catch before a transaction
     * starts.
     */
    private int getSkipShortTimeSeconds(SharedPreferences prefs) {
        int skipShortTime;
        switch(prefs.getInt("skipshorttime_pos", 0)) {
            case 0: skipShortTime = 0; break;
            case 1: skipShortTime = 5; break;
            case 2: skipShortTime = 10; break;
            case 3: skipShortTime = 15; break;
            case 4: skipShortTime = 20; break;
            case 5: skipShortTime = 30; break;
            default: throw new IllegalArgumentException("Unknown value preference skipshorttime");
        }
        return skipShortTime;
    }

    /**
     * All settings are read once, before the transaction, and the scan folder counts as root only
     * when it is exactly "/".
     */
    private void performFullScan() {
        final SharedPreferences prefs = App.getPreferences();
        final PlaylistDatabase database = PlaylistDatabase.getInstance();

        final boolean lessSec = prefs.getBoolean("lesssec", true);
        final boolean skipMp4 = prefs.getBoolean("skipmp4", true);
        final boolean skipOgg = prefs.getBoolean("skipogg", true);
        final String charset = PrefFragment.getCharsetName(prefs);
        final int skipShortTime = getSkipShortTimeSeconds(prefs);
        final boolean isPlaylistImported = prefs.getBoolean("playlist_imported", false);
        final boolean scanDefaultPaths = prefs.getBoolean("scan_default_media_paths", false);
        final String scanFolder = PrefFragment.getScanFolder();
        final boolean isRoot = "/".equals(scanFolder);

        final SQLiteDatabase sqLiteDatabase = database.database;
        // One transaction wraps the reset, the inserts, the pruning and the rebuilding, so an
        // exception anywhere rolls all of it back.
        sqLiteDatabase.beginTransactionNonExclusive();

        SQLiteStatement insertStatement = null;
        HashSet paths;
        try {
            insertStatement = compileInsertStatement(database);

            String[] scanDirs;
            // Directory choice, in this order: MediaStore's track folders when default-path
            // scanning is on and the folder is "/" (the assignment happens inside the test, so
            // that branch body is empty); all storage volumes on API 23+ with a root folder;
            // otherwise just the chosen folder.
            if (scanDefaultPaths && isRoot && (scanDirs = getMediaStoreDirectories()) != null) {
            } else if (Build.VERSION.SDK_INT >= 23 && isRoot) {
                Set volumes = StorageUtils.getAllVolumes();
                scanDirs = (String[]) volumes.toArray(new String[volumes.size()]);
            } else {
                scanDirs = new String[]{scanFolder};
            }

            // The last argument asks the native scanner for a full scan only when default media
            // paths are not in use.
            runScan(database, scanDirs, insertStatement, charset, lessSec, skipMp4, skipOgg, skipShortTime, false, !scanDefaultPaths);

            // Fallback for a first root scan that found nothing usable: when playlists were never
            // imported, default paths are off, the folder is "/", and the table is empty or, on
            // API 23+, has no track under the scanned volumes, the scan repeats over MediaStore's
            // folders.
            if (!isPlaylistImported && !scanDefaultPaths && isRoot && (!database.hasTracks() || Build.VERSION.SDK_INT>=23 && !database.hasTracksMatching(scanDirs))) {
                String[] mediaScannerDirectories;
                if ((mediaScannerDirectories = getMediaStoreDirectories()) == null || mediaScannerDirectories.length==0) {
                } else {
                    // The preference is committed at once, apart from the transaction, so later
                    // scans go straight to the MediaStore folders.
                    prefs.edit().putBoolean("scan_default_media_paths", true).commit();

                    runScan(database, mediaScannerDirectories, insertStatement, charset, lessSec, skipMp4, skipOgg, skipShortTime, false, false);
                }
            }

            // Closed and nulled here so the finally block does not close it a second time.
            insertStatement.close();
            insertStatement = null;

            // Cue duplicates are pruned before folders and the recently added list are rebuilt, so
            // neither one sees the whole-file rows that the cue tracks replace.
            removeTimedTracks(database);

            paths = database.rebuildFolders();
            fillRecentlyAdded(database);

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            if (insertStatement != null) {
                insertStatement.close();
            }
            sqLiteDatabase.endTransaction();
        }

        // These run after the transaction has ended. The beginning folder is stored only once,
        // from the common ancestor of the rebuilt folder paths, and MediaStore playlists are
        // imported only on the first full scan.
        if (!prefs.getBoolean("beginningfolder_set", false)) {
            saveBeginningFolder(prefs, paths);
        }
        if (!isPlaylistImported) {
            prefs.edit().putBoolean("playlist_imported", true).commit();
            database.importMediaStorePlaylists(false);
        }
    }

    /**
     * Collects the distinct parent folders of all MediaStore rows whose IS_MUSIC is non-zero, so
     * tracks in /m/a/1.mp3, /m/a/2.mp3 and /m/b/3.mp3 give two folders. Returns null when there is
     * no resolver, no cursor or no row, and the callers treat null as having no MediaStore
     * folders.
     */
    private String[] getMediaStoreDirectories() {
        final ContentResolver contentResolver = App.getInstance().getContentResolver();
        String[] storageVolumes = null;
        if (contentResolver != null) {
            Cursor cursor = contentResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{android.provider.MediaStore.Audio.Media.DATA},
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    HashSet extractedStorageVolumes = new HashSet<>();
                    do {
                        extractedStorageVolumes.add(TrackFiles.parentPath(cursor.getString(0)));
                    } while (cursor.moveToNext());
                    storageVolumes = (String[]) extractedStorageVolumes.toArray(new String[extractedStorageVolumes.size()]);
                    cursor.close();
                } else {
                    cursor.close();
                }
            }
        }
        return storageVolumes;
    }

    /**
     * Runs the native scan in one of two modes. With skipUnchanged and a non-empty table, existing
     * rows are kept and compared by date; otherwise the table is emptied and every file found is
     * inserted. reScan and fullScan are passed through to the scanner unchanged.
     */
    private void runScan(PlaylistDatabase database, String[] scanDirectories, SQLiteStatement insertStatement, String charset, boolean lessSec, boolean skipMp4, boolean skipOgg, int skipShortTime, boolean reScan, boolean fullScan) {

        // Only the reset paths use this for the system checks; the skip-unchanged path always
        // passes true.
        final boolean isScanRoot = scanDirectories.length==1 && scanDirectories[0].equals("/");

        if (skipUnchanged) {
            Cursor cursor = database.database.query("alltracks", new String[]{"_data", "date_added"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                final HashMap tracks = new HashMap<>();
                do {
                    // Builds the path-to-date_added map; TrackScanListener removes each path the
                    // scanner reports, so whatever is left afterwards is gone from storage.
                    tracks.put(cursor.getString(0), cursor.getInt(1));
                } while (cursor.moveToNext());
                cursor.close();

                // Cue-derived rows are dropped here; onGetCue inserts them again from the cue
                // sheets it parses.
                database.clearCueTracks();

                AppLog.logInfo("scan: call scan skip unchanged, amount of tracks = " + tracks.size());
                MainActivity.scanSkipUnchanged(scanDirectories,
                        createScanListener(insertStatement, charset, database, tracks),
                        lessSec, getAudioExtensions(skipMp4, skipOgg), skipShortTime, getScanPaths(lessSec, true), reScan, fullScan);

                // This must follow the scan, because only then does the map hold just the
                // unreported paths.
                deleteRemovedTracks(tracks, database);
            } else {
                // An empty table has nothing to compare against, so this falls back to a reset and
                // scanAll with a null map.
                cursor.close();
                database.resetTracks();

                AppLog.logInfo("scan: scan ALL cause cursor is null!");
                MainActivity.scanAll(scanDirectories,
                        createScanListener(insertStatement, charset, database, null),
                        lessSec, getAudioExtensions(skipMp4, skipOgg), skipShortTime, getScanPaths(lessSec, isScanRoot), reScan, fullScan);
            }
        } else {
            // Without skipUnchanged the table is always emptied first and every file found is
            // inserted anew.
            database.resetTracks();

            MainActivity.scanAll(scanDirectories,
                    createScanListener(insertStatement, charset, database, null),
                    lessSec, getAudioExtensions(skipMp4, skipOgg), skipShortTime, getScanPaths(lessSec, isScanRoot), reScan, fullScan);
        }
    }

    /**
     * Compiles the shared INSERT OR REPLACE for alltracks. The column order fixes the bind indexes
     * used by performFastScan and TrackScanListener.insertTrack: 1 _data, 2 album, 3 artist, 4
     * composer, 5 parent, 6 title, 7 track, 8 time1, 9 time2, 10 date_added, 11 duration, 12
     * bitrate. The caller owns the statement and must close it.
     */
    private SQLiteStatement compileInsertStatement(PlaylistDatabase database) {
        SQLiteStatement insertStatement;
        String query = buildInsertQuery("alltracks",
                new String[]{"_data",
                        "album",
                        "artist",
                        "composer",
                        "parent",
                        "title",
                        "track",
                        "time1",
                        "time2",
                        "date_added",
                        "duration",
                        "bitrate"});
        insertStatement = database.database.compileStatement(query);
        return insertStatement;
    }

    /**
     * Rebuilds the recently added playlist. It walks the distinct date_added values newest first
     * and copies the tracks in an open window from one hour below each date up to the previous
     * window's lower bound, stopping once 20 or more tracks are copied. Newest date 10000 gives
     * (6400, MAX); with 12 tracks there and 6300 as the next date, the window (2700, 6400) adds 10
     * more, the count reaches 22 and the walk stops.
     */
    private void fillRecentlyAdded(PlaylistDatabase database) {
        long t = System.currentTimeMillis();
        AppLog.logInfo("fillRecentlyAdded called t = " + t);
        // Clearing first means rows from an earlier run never mix with this one.
        database.clearPlaylist("recentlyaddedblablatempstellioru");

        Cursor cursor = database.database.rawQuery("select " + "date_added"
                + " from alltracks group by " + "date_added"
                + " order by " + "date_added" + " desc", null);
        if (cursor.moveToFirst()) {
            SQLiteStatement plstmt = database.database.compileStatement(buildInsertQuery("recentlyaddedblablatempstellioru",
                    new String[]{"_data",
                            "artist",
                            "album",
                            "title",
                            "time1",
                            "time2",
                            "bitrate",
                            "composer",
                            "duration"}));
            int count = 0;
            int max = Integer.MAX_VALUE; // the newest group has no upper bound
            do {
                int min = cursor.getInt(0) - 60 * 60;
                AppLog.logInfo("Query all tracks from db (" + min + ";" + max + ") setTimesAdded");
                Cursor cur = database.database.query("alltracks",
                        PlaylistDatabase.trackColumns,
                        "date_added" + " > ? AND " + "date_added" + " < ?",
                        new String[]{Integer.toString(min), Integer.toString(max)}, null, null, null);
                // Rows are counted per window before the stop test, so one large window can push
                // the total well past 20.
                count += cur.getCount();
                if (cur.moveToFirst()) {
                    do {
                        plstmt.bindString(1, cur.getString(1));
                        plstmt.bindString(2, cur.getString(3));
                        plstmt.bindString(3, cur.getString(2));
                        plstmt.bindString(4, cur.getString(0));
                        plstmt.bindLong(5, cur.getLong(5));
                        plstmt.bindLong(6, cur.getLong(6));
                        plstmt.bindLong(7, cur.getLong(9));
                        // bindString rejects null, so a missing composer is stored as "<unknown>",
                        // the same value the fast scan uses.
                        String composer = cur.getString(7);
                        if (composer == null)
                            composer = "<unknown>";
                        plstmt.bindString(8, composer);
                        plstmt.bindLong(9, cur.getLong(8));
                        plstmt.executeInsert();
                    } while (cur.moveToNext());
                }
                cur.close();
                if (count >= 20) break;
                // Each lower bound becomes the next upper bound; since the dates are descending,
                // every new minimum is below it and the windows never overlap.
                max = min;
            } while (cursor.moveToNext());

            plstmt.close();
        }
        cursor.close();
        AppLog.logInfo("tine spent of fillRecentlyAdded = " + (System.currentTimeMillis() - t));
    }

    /**
     * Copies MediaStore's music rows into alltracks without touching files, reusing the same
     * insert statement and skip-short-time rule as the full scan.
     */
    private void performFastScan() {
        final PlaylistDatabase database = PlaylistDatabase.getInstance();
        final SharedPreferences preferences = App.getPreferences();

        final int skipShortTime = getSkipShortTimeSeconds(preferences);

        final SQLiteDatabase sqLiteDatabase = database.database;
        sqLiteDatabase.beginTransactionNonExclusive();

        SQLiteStatement insertStatement = null;
        Cursor cursor = null;
        try {
            // The reset happens inside the transaction, so on failure the old rows come back.
            database.resetTracks();

            insertStatement = compileInsertStatement(database);

            cursor = App.getInstance().getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.TRACK,
                            MediaStore.Audio.Media.DATE_ADDED,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.SIZE
                    },
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // MediaStore reports milliseconds, and integer division truncates: 15900
                        // ms becomes 15 s, which with a 15-second limit is skipped because the
                        // test is strict.
                        int duration = cursor.getInt(6) / 1000;
                        if (skipShortTime < duration) {
                            String path = cursor.getString(0);
                            String folder = TrackFiles.parentPath(path);

                            long fileSize = cursor.getLong(7);

                            insertStatement.bindString(1, path);
                            insertStatement.bindString(2, cursor.getString(1));
                            insertStatement.bindString(3, cursor.getString(2));
                            // MediaStore rows carry no composer or cue times, so composer is
                            // "<unknown>" and time1 and time2 are 0, marking a whole-file track.
                            insertStatement.bindString(4, "<unknown>");
                            insertStatement.bindString(5, folder);
                            insertStatement.bindString(6, cursor.getString(3));
                            insertStatement.bindLong(7, cursor.getInt(4));
                            insertStatement.bindLong(8, 0);
                            insertStatement.bindLong(9, 0);
                            insertStatement.bindLong(10, cursor.getInt(5));
                            insertStatement.bindLong(11, duration);
                            // Duration is at least 1 here, since skipShortTime is never negative.
                            insertStatement.bindLong(12, VkApi.estimateBitrate(duration, fileSize));

                            insertStatement.executeInsert();
                        }
                    } while (cursor.moveToNext());
                }
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (insertStatement != null) {
                insertStatement.close();
            }
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Climbs folderB's parents until folderA starts with it. For "/a/b/c" and "/a/x", the result
     * is "/a". The test is a prefix match on whole folder names.
     */
    private String resolveFolderPath(final String folderA, final String folderB) {
        if (isSubPath(folderA, folderB)) {
            return folderB;
        }
        return resolveFolderPath(folderA, TrackFiles.parentPath(folderB));
    }

    /**
     * Folds all rebuilt folder paths into their deepest common ancestor through resolveFolderPath;
     * {"/a/b", "/a/c/d"} gives "/a", and an empty set stores "/". The result does not depend on
     * the set's iteration order.
     */
    private void saveBeginningFolder(SharedPreferences prefs, HashSet paths) {
        String commonPath = null;
        Iterator path = paths.iterator();
        while (path.hasNext()) {
            String newPath = (String) path.next();
            if (commonPath != null) {
                newPath = resolveFolderPath(newPath, commonPath);
            }
            commonPath = newPath;
        }
        if (commonPath == null) {
            commonPath = "/";
        }
        prefs.edit().putString("beginningfolder", commonPath).commit();
    }

    /**
     * Re-encodes the text with the platform default charset and decodes those bytes as
     * charsetname; an unsupported charset name returns the input unchanged.
     */
    public static String convertCharset(String str, String charsetname) {
        try {
            return new String(str.getBytes(), charsetname);
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * ISO-8859-1 maps each char below 256 to one byte, so text that was read byte-for-byte as
     * Latin-1 gets back its original bytes, which are then decoded with the chosen charset. An
     * unsupported name returns the input unchanged.
     */
    public static String convertLatin1(String str, String charsetname) {
        try {
            return new String(str.getBytes("ISO8859_1"), charsetname);
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * True for the same path or any descendant. The slash appended to baseFolder keeps "/a/bc"
     * from counting as inside "/a/b", and a base of "/" covers every absolute path.
     */
    private static boolean isSubPath(String path, String baseFolder) {
        return path.equals(baseFolder)
                || path.startsWith(baseFolder.endsWith("/") ? baseFolder : baseFolder + "/");
    }

    /**
     * Needs at least one column, because the two trailing characters are cut after each list.
     * {"a", "b"} on table t gives "INSERT OR REPLACE INTO t (a ,b) VALUES(  ? , ?)".
     */
    public static String buildInsertQuery(String tableName, String[] columns) {
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT OR REPLACE INTO ")
                .append(tableName)
                .append(" (");
        for (String each : columns) {
            builder.append(each)
                    .append(" ,");
        }
        int length = builder.length();
        builder.delete(length - 2, length);
        builder.append(") VALUES( ");
        for (String each : columns) {
            builder.append(" ? ,");
        }
        length = builder.length();
        builder.delete(length - 2, length);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Collects the existing paths from fixed lists and passes them to the native scanner: aliases
     * of the primary storage when /storage/emulated/0 exists; before API 23, /mnt/media_rw/sdcardN
     * for each N from 0 to 2 whose /storage/sdcardN exists; and with lessSec, system folders when
     * doSystemChecks is set, plus one folder on HTC devices.
     */
    public static String[] getScanPaths(boolean lessSec, boolean doSystemChecks) {
        List paths = new ArrayList();
        if (new File("/storage/emulated/0").exists()) {
            addIfExists("/storage/emulated/legacy", paths);
            addIfExists("/storage/sdcard", paths);
            addIfExists("/sdcard", paths);
            addIfExists("/mnt/sdcard", paths);
        }
        if (Build.VERSION.SDK_INT < 23) {
            for (int i = 0; i < 3; i++) {
                if (new File("/storage/sdcard" + i).exists()) {
                    addIfExists("/mnt/media_rw/sdcard" + i, paths);
                }
            }
        }
        if (lessSec) {
            if (doSystemChecks) {
                addIfExists("/system", paths);
                addIfExists("/dev", paths);
                addIfExists("/sys", paths);
                addIfExists("/vendor", paths);
                addIfExists("/etc", paths);
                addIfExists("/d", paths);
                addIfExists("/tmp-mksh", paths);
                addIfExists("/acct", paths);
                addIfExists("/proc", paths);
                addIfExists("/res", paths);
                addIfExists("/cust", paths);
            }
            if (DeviceUtils.isHtc()) {
                addIfExists("/storage/emulated/0/HTCSpeakData", paths);
            }
        }
        return (String[]) paths.toArray(new String[paths.size()]);
    }
}
