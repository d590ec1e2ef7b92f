/*
 * Stores the scanned library and user playlists in one SQLite database behind a single eagerly
 * built instance. alltracks holds one row per file or per cue segment, and tablefolders holds
 * per-folder track counts derived from alltracks. The playlists table registers names: type 1 rows
 * are own playlists, each with a track table named by toTableName, and type 2 rows record entries
 * whose names are skipped on MediaStore import. Bulk writes run in non-exclusive transactions on
 * the shared write-ahead-logged connection. onCreate and onUpgrade run inside the constructor's
 * getWritableDatabase call, before the database field is set, so they use only the db passed in.
 */
package ru.landaria.player.Helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioCue;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Fragments.local.AbsAlbumArtistFragment;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.utils.TrackFiles;

public class PlaylistDatabase extends SQLiteOpenHelper {
    /**
     * Projection for every track query and the column list copied by recreateTable; each name
     * exists in both alltracks and the playlist tables, so either can be read the same way.
     */
    public static final String[] trackColumns = new String[]{ "title", "_data", "album", "artist", "_id",
            "time1", "time2", "composer", "duration", "bitrate" };

    /**
     * Appended directly after a table name to form a playlist table; unlike alltracks, it has no
     * parent, track or date_added column.
     */
    private static final String PLAYLIST_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT,_data TEXT NOT NULL,artist TEXT,title TEXT NOT NULL,album TEXT,time1 INTEGER,composer TEXT,time2 INTEGER,duration INTEGER,bitrate INTEGER)";

    /**
     * Built while the class initializes, so App.getInstance() must already return the application
     * when this class is first used.
     */
    private static final PlaylistDatabase instance = new PlaylistDatabase(App.getInstance());

    /**
     * Public and volatile; it is the one connection that every instance method here uses outside
     * onCreate and onUpgrade.
     */
    public volatile SQLiteDatabase database;

    private PlaylistDatabase(Context context) {
        // Version 7; raising this number makes the next open call onUpgrade with the old and new
        // numbers.
        super(context, "playlist.db", null, 7);
        database = getWritableDatabase();
        // WAL lets readers on other connections proceed while a write transaction from
        // beginTransactionNonExclusive is open.
        database.enableWriteAheadLogging();
    }

    public static PlaylistDatabase getInstance() {
        return instance;
    }

    // Wraps a playlist name in brackets for use as a table name, escaping brackets inside it
    public static String toTableName(String name) {
        // "[" is replaced first, then "]"; for example, "My [Mix]" becomes "[My sifW25Mix25Wswe]".
        // The playlists table stores the raw name, not this form.
        return '[' + name.replace("[", "sifW25").replace("]", "25Wswe") + ']';
    }

    /**
     * Deletes the folder row, then recomputes it from alltracks: if tracks with that parent
     * remain, the row comes back with their current count; otherwise it stays gone.
     */
    public void removeFolder(String path) {
        database.delete("tablefolders", "_data = ?", new String[]{path});

        fillFolderTable(" HAVING parent = ?", new String[]{path});
    }

    /**
     * Adds one placeholder per path and deletes the matching alltracks rows; for example, two
     * paths give "_data IN (?,?)" once the trailing comma is cut. At least one path is required,
     * since with none the cut removes the opening parenthesis.
     */
    public void removeTracks(String[] paths) {
        StringBuilder query = new StringBuilder();
        query.append(" IN (");
        for (String ignored : paths) {
            query.append("?,");
        }
        query.delete(query.length() - 1, query.length());
        query.append(")");

        database.delete("alltracks", "_data" + query.toString(), paths);
    }

    /**
     * Empties tablefolders and refills it from every parent in alltracks; returns the set of
     * folders written.
     */
    public HashSet rebuildFolders() {
        database.delete("tablefolders", null, null);
        return fillFolderTable("", (String[]) null);
    }

    /**
     * criteria is appended after GROUP BY, so it must be empty or a HAVING clause whose
     * placeholders selArgs fills. Each group gives one folder path with its track count. The
     * folder table's UNIQUE ON CONFLICT REPLACE makes an insert for an existing path overwrite its
     * count. Returns the paths inserted.
     */
    public HashSet fillFolderTable(String criteria, String[] selArgs) {
        HashSet result = new HashSet();

        String thisQuery = MediaScanTask.buildInsertQuery("tablefolders",
                new String[]{"_data", "count"});
        SQLiteStatement insertStatement = database.compileStatement(thisQuery);

        String query = "SELECT parent, count(parent) FROM alltracks GROUP BY parent" + criteria;
        AppLog.logInfo("fillFolderDb query = " + query);
        Cursor cursor = database.rawQuery(query, selArgs);

        if (cursor.moveToFirst()) {
            do {
                int count = cursor.getInt(1);
                String parent = cursor.getString(0);

                if (count != 0 && parent != null) {
                    // Positions follow the column order passed to buildInsertQuery: 1 is _data, 2
                    // is count.
                    insertStatement.bindString(1, parent);
                    insertStatement.bindLong(2, count);
                    insertStatement.executeInsert();

                    result.add(parent);
                }
            } while (cursor.moveToNext());
        } else {
            AppLog.logInfo("fillFolderDb moveToFirst = false");
        }

        cursor.close();
        insertStatement.close();

        return result;
    }

    public boolean hasTracks() {
        // Fetching at most one row is enough to tell whether alltracks is empty.
        Cursor cursor = database.query("alltracks", new String[]{"_data"}, null, null, null, null, null, "1");
        boolean first = cursor.moveToFirst();
        cursor.close();
        return first;
    }

    /**
     * Changes the caller's array in place: each element gets '%' on both sides, so passing the
     * same array twice doubles the wildcards. match must not be empty, since cutting the trailing
     * "OR " needs at least one term.
     */
    public boolean hasTracksMatching(String[] match) {
        StringBuilder criteria = new StringBuilder();
        criteria.append("(");

        for (int i = 0, matchLength = match.length; i < matchLength; i++) {
            match[i] = "%" + match[i] + "%";
            criteria.append("parent like ? OR ");
        }

        // Cutting the last 3 characters removes "OR "; for example, two terms give "(parent like ?
        // OR parent like ? )".
        criteria.delete(criteria.length() - 3, criteria.length());
        criteria.append(")");

        Cursor cursor = database.query("alltracks", new String[]{"_data"}, criteria.toString(), match, null, null, null, "1");
        boolean first = cursor.moveToFirst();
        cursor.close();
        return first;
    }

    /**
     * Sums the counts of the folder itself and every folder below it: for "/music" it adds
     * "/music" and "/music/rock" but not "/musicbox", because the pattern needs the slash.
     */
    public int getFolderTrackCount(String match) {
        Cursor cursor = database.rawQuery("select sum(count) from tablefolders where _data = ? or _data like ? limit 1",
                new String[]{match, match + "/%"});
        int res = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return res;
    }

    /**
     * Sort order comes from preferences for ItemList.AllTracks, and the "sort_check" flag is
     * passed to Audio.fromCursor; a null cursor yields an empty list.
     */
    public static ArrayList getAllTracks() {
        SharedPreferences pref = App.getPreferences();
        Cursor cursor = getInstance().database.query("alltracks", trackColumns, null, null, null, null,
                AbsAlbumArtistFragment.getSortOrder(pref, ItemList.AllTracks));
        ArrayList playlist;
        if (cursor != null) {
            playlist = Audio.fromCursor(cursor, pref.getBoolean("sort_check", false));
            cursor.close();
        } else {
            playlist = new ArrayList();
        }
        return playlist;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // parent is UNIQUE across both row types: type 1 rows put the playlist name there, type 2
        // rows a data value.
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT,playlist TEXT,parent TEXT UNIQUE,type INTEGER)");

        createTracksTable(db);
        createFoldersTable(db);

        // Only Default Playlist gets a registry row; Current and the recently added table get bare
        // tables, so name listings, which read type 1 rows, leave them out.
        insertPlaylist("Default Playlist", db);
        createPlaylistTable("Current", db);
        createPlaylistTable("recentlyaddedblablatempstellioru", db);
    }

    /**
     * Case-insensitive match among type 1 rows only, so "rock" matches "Rock" while type 2 entries
     * never count.
     */
    public boolean playlistExists(String name) {
        Cursor cursor = database.query("playlists", null, "playlist = ? COLLATE NOCASE AND type = ?",
                new String[]{name, String.valueOf(1)}, null, null, null);
        boolean res = cursor.getCount() > 0;
        cursor.close();
        return res;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run in ascending order, and each one runs when PlayerDatabase.crossesVersion
        // reports it applies to this old/new version pair.
        if (PlayerDatabase.crossesVersion(oldVersion, newVersion, 3)) {
            // Step 3 removes registered playlists whose names contain brackets: their registry row
            // is deleted and the table named without the brackets is dropped.
            for (String table : queryPlaylistNames(db, null)) {
                if (table.contains("[") || table.contains("]")) {
                    db.delete("playlists", "playlist = ?", new String[]{table});
                    db.execSQL("DROP TABLE IF EXISTS " + table.replace("[", "").replace("]", ""));
                }
            }
        }
        if (PlayerDatabase.crossesVersion(oldVersion, newVersion, 4)) {
            // Step 4 registers Current as a playlist; step 7 removes that row again.
            insertPlaylist("Current", db);
        }
        if (PlayerDatabase.crossesVersion(oldVersion, newVersion, 5)) {
            createFoldersTable(db);
        }
        if (PlayerDatabase.crossesVersion(oldVersion, newVersion, 6)) {
            createPlaylistTable("recentlyaddedblablatempstellioru", db);
        }
        if (PlayerDatabase.crossesVersion(oldVersion, newVersion, 7)) {
            // Step 7 rebuilds every registered playlist table, plus Current and the recently added
            // table, with PLAYLIST_COLUMNS. Each table must exist and hold all trackColumns;
            // otherwise the rename or copy fails and SQLiteOpenHelper rolls back the whole
            // upgrade.
            List<String> tables = new ArrayList<>(Arrays.asList(queryPlaylistNames(db, null)));
            tables.add("Current");
            tables.add("recentlyaddedblablatempstellioru");
            for (String table : tables) {
                recreateTable(db, toTableName(table));
            }

            db.delete("playlists", "playlist = ?", new String[]{"Current"});
        }
    }

    // Copies the rows through a temporary table into one recreated with the playlist table
    // definition, so _id stays the autoincrement key
    public static void recreateTable(SQLiteDatabase db, String name) {
        // The temporary name keeps brackets balanced: "[Rock]" becomes "[Rocktemp]", and an
        // unbracketed "tracks" becomes "trackstemp".
        String tempTableName;
        if (name.endsWith("]")) {
            tempTableName = name.substring(0, name.length() - 1) + "temp]";
        } else {
            tempTableName = name + "temp";
        }

        String tempTable = "ALTER TABLE " + name + " RENAME TO " + tempTableName;
        // Renaming first frees the name for the new table. Only trackColumns are copied, so other
        // columns are lost while _id values carry over. The temporary table is dropped last.
        db.execSQL(tempTable);
        db.execSQL("create table " + name + PLAYLIST_COLUMNS);
        String columns = TextUtils.join(",", trackColumns);
        db.execSQL("insert into " + name + "(" + columns + ") select " + columns + " from " + tempTableName);
        tempTable = "drop table " + tempTableName;
        db.execSQL(tempTable);
    }

    /**
     * With currentPlaylist true the table is emptied before the list goes in; otherwise the tracks
     * are appended. Both steps share one transaction, so an exception leaves the table as it was.
     */
    public void replaceTracks(ArrayList<Audio> list, String playlistName, boolean currentPlaylist) {
        database.beginTransactionNonExclusive();
        try {
            if (currentPlaylist) {
                clearPlaylist(playlistName);
            }
            insertTracks(list, playlistName);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Callers here wrap this in a transaction. Playlist rows get fresh _id values from the table's
     * autoincrement, not the track's id.
     */
    private void insertTracks(ArrayList<Audio> list, String playlistName) {
        playlistName = toTableName(playlistName);

        String thisQuery = MediaScanTask.buildInsertQuery(playlistName, new String[]{
                "_data", "artist", "album", "title",
                "time1", "time2", "bitrate", "composer", "duration"});

        SQLiteStatement insertStatement = database.compileStatement(thisQuery);

        long time1;
        long time2;

        for (Audio track : list) {
            // bindString throws on null, so data, artist, album and title must be non-null; only
            // composer gets "<unknown>" for null.
            insertStatement.bindString(1, track.getData());
            insertStatement.bindString(2, track.getArtist());
            insertStatement.bindString(3, track.getAlbum());
            insertStatement.bindString(4, track.getTitle());

            // Cue tracks store their start and end times; every other track stores 0 for both,
            // like plain library rows.
            if (track instanceof AudioCue) {
                AudioCue cueTrack = (AudioCue) track;
                time1 = cueTrack.getTimeStart();
                time2 = cueTrack.getTimeEnd();
                insertStatement.bindLong(5, time1);
                insertStatement.bindLong(6, time2);
            } else {
                insertStatement.bindLong(5, 0);
                insertStatement.bindLong(6, 0);
            }
            insertStatement.bindLong(7, track.getBitrate());
            final String composer = track.getComposer();
            insertStatement.bindString(8, composer == null ? "<unknown>" : composer);
            insertStatement.bindLong(9, track.getDuration());
            insertStatement.executeInsert();
        }

        insertStatement.close();
    }

    /**
     * audio.getId() must be the _id read from this same playlist table, since each table numbers
     * its own rows.
     */
    public void removeTrack(Audio audio, String playlistname) {
        database.delete(toTableName(playlistname), "_id = ? ",
                new String[]{String.valueOf(audio.getId())});
    }

    public ArrayList getPlaylistTracks(String playlistName) {
        return queryTracks(playlistName, ItemList.Playlist);
    }

    /**
     * The table must exist, otherwise query throws SQLiteException. Sort order follows the list
     * type, and the "sortPlaylist_check" preference is passed to Audio.fromCursor.
     */
    public ArrayList queryTracks(String name, ItemList type) {
        SharedPreferences pref = App.getPreferences();
        Cursor cursor = database.query(toTableName(name), trackColumns, null, null, null, null,
                AbsAlbumArtistFragment.getSortOrder(pref, type));
        ArrayList playlist = Audio.fromCursor(cursor, pref.getBoolean("sortPlaylist_check", false));
        cursor.close();
        return playlist;
    }

    public String[] getPlaylistNames() {
        return queryPlaylistNames(database, null);
    }

    public String[] getPlaylistNamesExcept(String[] keep) {
        return queryPlaylistNames(database, keep);
    }

    /**
     * Names listed in keep are left out of the result; null leaves none out. Each name goes to the
     * array slot of its cursor position, so the array size matches the row count exactly.
     */
    public String[] queryPlaylistNames(SQLiteDatabase src, String[] keep) {
        Cursor cursor = queryPlaylistRows(src, keep);

        String[] res = new String[cursor.getCount()];

        if (cursor.moveToFirst()) {
            do {
                res[cursor.getPosition()] = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }

    /**
     * Counts type 1 registry rows only.
     */
    public int countPlaylists() {
        Cursor cursor = queryPlaylistRows(database, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * The delete has no type filter, so both type 1 and type 2 rows with this name go; the table
     * is dropped if present.
     */
    public void deletePlaylist(String name) {
        database.delete("playlists", "playlist = ?", new String[]{name});
        database.execSQL("DROP TABLE IF EXISTS " + toTableName(name));
    }

    public void addPlaylist(String name) {
        insertPlaylist(name, database);
    }

    /**
     * CONFLICT_REPLACE on the unique parent column means re-adding a name replaces its registry
     * row. CREATE TABLE IF NOT EXISTS keeps any existing table and its tracks.
     */
    public void insertPlaylist(String name, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("playlist", name);
        values.put("type", 1);
        values.put("parent", name);
        database.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        createPlaylistTable(name, database);
    }

    /**
     * Type 2 rows carry data in parent; CONFLICT_IGNORE leaves an existing row with that parent
     * untouched. No track table is created.
     */
    public void insertPlaylistEntry(String name, String data) {
        ContentValues values = new ContentValues();
        values.put("playlist", name);
        values.put("type", 2);
        values.put("parent", data);
        database.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The UNIQUE (_data,time1,time2) REPLACE rule makes inserting the same path again replace the
     * earlier row rather than add a second. An empty or null album becomes "<unknown>"; date_added
     * is in seconds.
     */
    public void insertTrack(String path, String parent, String album, String artist, String composer,
                            String name, int duration, int bitrate) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("parent", parent);
        values.put("album", TextUtils.isEmpty(album) ? "<unknown>" : album);
        values.put("artist", artist);
        values.put("composer", composer);
        values.put("title", name);
        values.put("duration", duration);
        values.put("bitrate", bitrate);
        // time1 and time2 are stored as 0, so clearCueTracks never deletes these rows.
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("time1", 0);
        values.put("time2", 0);

        database.insert("alltracks", null, values);
    }

    /**
     * Drops and recreates alltracks, and removes type 2 registry rows, the ones
     * getLocalPlaylistNames reads.
     */
    public void resetTracks() {
        database.execSQL("DROP TABLE IF EXISTS alltracks");
        database.delete("playlists", "type = ? ",
                new String[]{String.valueOf(2)});
        createTracksTable(database);
    }

    /** Settings' "drop database": the scanned library goes (tracks, folders, recently added); own playlists stay. */
    public void clearDatabase() {
        resetTracks();
        database.delete("tablefolders", null, null);
        // clearPlaylist creates the recently added table again if it is missing.
        clearPlaylist("recentlyaddedblablatempstellioru");
    }

    public void clearCueTracks() {
        // Deletes every row with a non-zero start or end time.
        int affected = database.delete("alltracks", "time2 != 0 OR time1 != 0 ", null);
        AppLog.logInfo("clearCueTracks called, affected = " + affected);
    }

    public void clearPlaylist(String name) {
        // A missing table makes delete throw SQLiteException. The catch then registers the name as
        // a type 1 playlist and creates an empty table, so from then on getPlaylistNames lists it.
        try {
            database.delete(toTableName(name), null, null);
        } catch (SQLiteException e) {
            addPlaylist(name);
        }
    }

    /**
     * Copies MediaStore playlists into own playlists. Names found among type 2 entries, compared
     * after TrackFiles.stripExtension, are skipped. A name already registered is replaced only
     * when overwrite is true: its table is dropped and refilled. Both name sets are read once
     * before the loop. All writes share one transaction, committed only if the whole loop
     * completes. A null MediaStore cursor makes the call do nothing.
     */
    public void importMediaStorePlaylists(boolean overwrite) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        String[] projection = {"_id", "name"};
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor == null) return;

        Set localPlsNames = getLocalPlaylistNames();
        Set selfNames = getPlaylistNameSet();
        AppLog.logInfo("playlist: localPlsNames = " + localPlsNames);
        String name;

        database.beginTransactionNonExclusive();
        try {
            if (cursor.moveToFirst()) {
                do {
                    name = cursor.getString(1);
                    if (!localPlsNames.contains(name)) {
                        AppLog.logInfo("playlist: import this unique as your mom playlist = " + name);
                        String table = toTableName(name);
                        // Exact, case-sensitive set lookup, unlike playlistExists.
                        boolean playlistExists = selfNames.contains(name);
                        if (overwrite || !playlistExists) {
                            if (playlistExists) {
                                // The drop must come before addPlaylist: CREATE TABLE IF NOT
                                // EXISTS would otherwise keep the old tracks, and the import would
                                // append to them.
                                database.execSQL("DROP TABLE IF EXISTS " + table);
                            }

                            addPlaylist(name);
                            importMembers(cursor.getLong(0), table, resolver);
                        }
                    } else {
                        AppLog.logInfo("playlist: This is a local playlist!!! skip it and fuck it. name = " + name);
                    }
                } while (cursor.moveToNext());
            }
            database.setTransactionSuccessful();
        } finally {
            cursor.close();
            database.endTransaction();
        }
    }

    /**
     * Same as replaceTracks with currentPlaylist true, for the table named Current.
     */
    public void saveCurrentPlaylist(ArrayList<Audio> list) {
        database.beginTransactionNonExclusive();
        try {
            clearPlaylist("Current");

            insertTracks(list, "Current");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public ArrayList getCurrentPlaylist() {
        return getPlaylistTracks("Current");
    }

    private static void createTracksTable(SQLiteDatabase db) {
        // A file can have one row per (time1,time2) pair, for example a plain file at (0,0) plus
        // its cue segments; inserting an existing triple replaces that row.
        db.execSQL("CREATE TABLE IF NOT EXISTS alltracks(_id INTEGER PRIMARY KEY AUTOINCREMENT,_data TEXT NOT NULL ,album TEXT,artist TEXT ,composer TEXT ,parent TEXT NOT NULL,title TEXT NOT NULL,track INTEGER, duration INTEGER,bitrate INTEGER,time1 INTEGER,time2 INTEGER,date_added INTEGER, UNIQUE (_data,time1,time2) ON CONFLICT REPLACE)");
    }

    private static void createPlaylistTable(String name, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + toTableName(name) + PLAYLIST_COLUMNS);
    }

    private static void createFoldersTable(SQLiteDatabase db) {
        // _data is unique with REPLACE, so refilling a folder overwrites its count.
        String query = "CREATE TABLE IF NOT EXISTS tablefolders(_id INTEGER PRIMARY KEY AUTOINCREMENT,_data TEXT NOT NULL, count INTEGER, UNIQUE (_data) ON CONFLICT REPLACE)";
        db.execSQL(query);
    }

    /**
     * keep lists names to leave out: for example, {"A","B"} gives "type = ? AND playlist != ? AND
     * playlist != ?" with arguments {"1","A","B"}, and an empty array gives just "type = ?".
     */
    private Cursor queryPlaylistRows(SQLiteDatabase src, String[] keep) {
        String[] selArgs;
        String selection;

        if (keep != null) {
            StringBuilder argument = new StringBuilder("type = ?");
            selArgs = new String[keep.length + 1];
            selArgs[0] = String.valueOf(1);
            System.arraycopy(keep, 0, selArgs, 1, keep.length);
            for (String name : keep) {
                argument.append(" AND playlist != ?");
            }
            selection = argument.toString();
        } else {
            selection = "type = ?";
            selArgs = new String[]{String.valueOf(1)};
        }

        return src.query("playlists", new String[]{"playlist"},
                selection, selArgs, null, null, null);
    }

    /**
     * name is the bracketed table name from toTableName, not the raw playlist name.
     */
    private void importMembers(long playlistId, String name, ContentResolver resolver) {
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{"_data", "artist", "album", "title",
                        "_size", "duration"}, null, null, null);
        if (cursor == null) return;

        if (cursor.moveToFirst()) {
            final String thisQuery = MediaScanTask.buildInsertQuery(name, new String[]{
                    "_data", "artist", "album", "title",
                    "time1", "time2", "bitrate", "composer",
                    "duration"});

            SQLiteStatement insertStatement = database.compileStatement(thisQuery);
            // Values that never change are bound once: bindings persist across executeInsert, and
            // each pass of the loop rebinds only positions 1 to 4, 7 and 9.
            insertStatement.bindLong(5, 0);
            insertStatement.bindLong(6, 0);
            insertStatement.bindString(8, "<unknown>");

            long duration;
            do {
                insertStatement.bindString(1, cursor.getString(0));
                insertStatement.bindString(2, cursor.getString(1));
                insertStatement.bindString(3, cursor.getString(2));
                insertStatement.bindString(4, cursor.getString(3));
                // MediaStore duration is in milliseconds and is stored in seconds, for example
                // 215000 becomes 215; bitrate is VkApi.estimateBitrate of those seconds and the
                // file's _size.
                duration = cursor.getLong(5) / 1000;
                insertStatement.bindLong(7, VkApi.estimateBitrate((int) duration, cursor.getLong(4)));
                insertStatement.bindLong(9, duration);

                insertStatement.executeInsert();
            } while (cursor.moveToNext());

            insertStatement.close();
        }
        cursor.close();
    }

    /**
     * Collects type 2 names after TrackFiles.stripExtension, for comparison with MediaStore
     * playlist names.
     */
    private Set getLocalPlaylistNames() {
        Set set = new HashSet();
        Cursor cursor = database.query("playlists", new String[]{"playlist"},
                "type = ?", new String[]{String.valueOf(2)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                set.add(TrackFiles.stripExtension(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return set;
    }

    /**
     * Exact type 1 names, used to decide whether an import overwrites an existing playlist.
     */
    private Set getPlaylistNameSet() {
        Cursor cursor = queryPlaylistRows(database, null);
        HashSet set = new HashSet();
        if (cursor.moveToFirst()) {
            do {
                String text = cursor.getString(0);
                set.add(text);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return set;
    }
}
