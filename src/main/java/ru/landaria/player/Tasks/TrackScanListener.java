/*
 * Receives callbacks from the native folder scanner and turns them into rows. Plain audio files
 * and each track of a parsed cue sheet go through one shared INSERT OR REPLACE statement, playlist
 * files become playlist entries, and needToProcessTrack tells the scanner which files changed. The
 * statement, the charset and the path-to-date map come from MediaScanTask, which owns the
 * surrounding transaction and closes the statement.
 */
package ru.landaria.player.Tasks;

import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ru.landaria.player.Datas.AudioCue;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.PlaylistParser;
import ru.landaria.player.utils.TrackFiles;

class TrackScanListener implements NativeScanListener {
    TrackScanListener(final MediaScanTask mediaScanTask, boolean hasFilter,
        String charset,
        PlaylistDatabase database,
        HashMap tracks,
        SQLiteStatement insertStatement) {
        this.outer = mediaScanTask;
        this.hasFilter = hasFilter;
        this.charset = charset;
        this.database = database;
        this.tracks = tracks;
        this.insertStatement = insertStatement;
    }

    final MediaScanTask outer;
    final boolean hasFilter;
    final String charset;
    final PlaylistDatabase database;
    final HashMap tracks;
    final SQLiteStatement insertStatement;

    /**
     * The bind indexes follow the column order of MediaScanTask.compileInsertStatement; only the
     * index matters, not the order of the calls. timeFrom and timeTo are 0 for a whole file and
     * hold the cue start and end for a cue track.
     */
    private void insertTrack(String path, String folder, String title, String artist, String album,
                             String composer, int track, int duration, int bitrate,
                             int timeFrom, int timeTo, int dateAdded) {
        insertStatement.bindString(1, path);
        insertStatement.bindString(2, album);
        insertStatement.bindString(3, artist);
        insertStatement.bindString(4, composer);
        insertStatement.bindString(5, folder);
        insertStatement.bindString(6, title);
        insertStatement.bindLong(10, dateAdded);
        insertStatement.bindLong(7, track);
        insertStatement.bindLong(8, timeFrom);
        insertStatement.bindLong(9, timeTo);
        insertStatement.bindLong(11, duration);
        insertStatement.bindLong(12, bitrate);
        insertStatement.executeInsert();
    }

    /**
     * Re-decoding happens only when a charset was chosen; any other encoding value leaves a field
     * as the scanner produced it. Cue times are stored as 0, marking a whole-file track.
     */
    @Override
    public void onGetAudio(String folder, String fileName, String title, String artist, String album,
                           String composer, int titleEncoding, int artistEncoding, int albumEncoding, int track, int duration, int bitrate, int dateAdded) {
        // encoding 1 is re-decoded from the default bytes, 2 from ISO-8859-1 bytes
        if (hasFilter) {
            if (titleEncoding == 1)
                title = MediaScanTask.convertCharset(title, charset);
            else if (titleEncoding == 2)
                title = MediaScanTask.convertLatin1(title, charset);
            if (artistEncoding == 1)
                artist = MediaScanTask.convertCharset(artist, charset);
            else if (artistEncoding == 2)
                artist = MediaScanTask.convertLatin1(artist, charset);
            if (albumEncoding == 1)
                album = MediaScanTask.convertCharset(album, charset);
            else if (albumEncoding == 2)
                album = MediaScanTask.convertLatin1(album, charset);
        }
        insertTrack(TrackFiles.joinPath(folder, fileName), folder, title, artist, album,
                composer, track, duration, bitrate, 0, 0, dateAdded);
    }

    @Override
    public void onGetPls(String folder, String path) {
        database.insertPlaylistEntry(path, TrackFiles.joinPath(folder, path));
    }

    @Override
    public void onGetCue(String folder, String path) {

        try {
            // Without a chosen charset, cue sheets are read as Cp1251. A parse error is logged and
            // the sheet is skipped.
            final List cueTracks = PlaylistParser.parse(new File(folder, path), null, charset != null ? charset : "Cp1251");
            Iterator iterator = cueTracks.iterator();
            for (; ; ) {
                if (!iterator.hasNext()) break;
                final AudioCue.AudioExtendedCue cue = (AudioCue.AudioExtendedCue) iterator.next();

                int durationTo = cue.getTimeEnd();
                int durationFrom = cue.getTimeStart();
                // An end of 0 is taken to run to the file's end: duration 300 and start 240 give
                // 60; otherwise it is end minus start, so 240 and 90 give 150.
                int duration = durationTo == 0 ? cue.getDuration() - durationFrom : durationTo - durationFrom;

                insertTrack(cue.getPath(), folder, cue.getTitle(), cue.getArtist(), cue.getAlbum(),
                        cue.getComposer(), cue.getTrack(), duration, cue.getBitrate(), durationFrom,
                        durationTo, cue.getDateAdded());
            }
        } catch (PlaylistParser.ParseException e) {
            AppLog.logWarning("cue: exception path = " + TrackFiles.joinPath(folder, path) + " message = " + e.getMessage());
        }
    }

    @Override
    public boolean needToProcessTrack(String folder, String path, int dateAdded) {
        // Removes the file from the map and asks for processing unless the stored date equals the
        // reported one: stored 1500 with reported 1500 gives false, while 1600 or an unknown path
        // gives true. Whatever is still in the map after the scan is deleted by
        // MediaScanTask.deleteRemovedTracks, so this key must match the stored _data form.
        String trackKey = folder + "/" + path;

        Integer current = (Integer) tracks.remove(trackKey);
        return current == null ? true : current != dateAdded;

    }
}
