/*
 * Walks the given directories recursively and stores the audio files it finds as rows in
 * cached_vk_2, using one compiled insert statement. Owner and audio ids come from a base name
 * "<owner>_<audio>" or, failing that, from the comment tag. Other fields come from the file's tags
 * or, when the tags lack an artist, from a batched VK lookup by id. execute compiles the
 * statement, scans each path and releases it in a finally block, so the scan helpers work only
 * while execute runs.
 */
package ru.landaria.player.Helpers;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import ru.landaria.player.App;
import ru.landaria.player.IoAction;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.StringUtils;
import ru.landaria.player.utils.TrackFiles;

public class TrackImporter implements IoAction {
    /**
     * Account id captured at construction; insertTrack compares each track's owner against it to
     * choose the row type.
     */
    private final long ownerId;
    private final String[] paths;
    private SQLiteStatement insertStatement;
    private final boolean coversWithoutExt;
    private final String coverDir;
    private final String tagCharset;
    private MediaMetadataRetriever retriever;

    /**
     * Preferences are read once here, so changes made after construction do not affect this
     * importer.
     */
    public TrackImporter(String... paths) {
        this.paths = paths;
        ownerId = VkAccount.getInstance().userId;
        final SharedPreferences preferences = App.getPreferences();
        coversWithoutExt = preferences.getBoolean("coverswithoutext", true);
        coverDir = AlbumArtLoader.getAlbumArtFolder(true);
        tagCharset = PrefFragment.getCharsetName(preferences);
    }

    @Override
    public void execute() throws IOException {
        prepareStatement();
        try {
            for (String path : paths) {
                scanDirectory(new File(path));
            }
        } finally {
            releaseResources();
        }
    }

    /**
     * The bind indexes 2 to 11 used in insertTrack follow the column order listed here; for
     * example, index 3 is _data.
     */
    private void prepareStatement() {
        insertStatement = PlayerDatabase.getInstance().database.compileStatement(
                MediaScanTask.buildInsertQuery("cached_vk_2", new String[]{"title_vk", "audio_id", "_data", "artist",
                        "title", "type", "owner_id", "bitrate", "duration", "composer", "album"})
        );
        // title_vk is the same for every imported row
        insertStatement.bindString(1, "u");
    }

    /**
     * Fields are nulled after release, so a second call does nothing.
     */
    private void releaseResources() throws IOException {
        if (insertStatement != null) {
            insertStatement.close();
            insertStatement = null;
        }
        if (retriever != null) {
            retriever.release();
            retriever = null;
        }
    }

    /**
     * A null path, artist or title drops the row silently. A null composer or album is stored as
     * an empty string.
     */
    private void insertTrack(long ownerId, long audioId, String fileName, String artist, String title, int duration, int bitrate, String composer) {
        if (fileName == null || artist == null || title == null)
            return;
        TagEncData entry = PlayingService.readAlbumInfo(fileName, artist, title, coversWithoutExt, coverDir, true);
        // Example: with account 42, owner 42 gives the MyMusicVk ordinal and owner 7 gives -1.
        int type = this.ownerId == ownerId ? ItemList.MyMusicVk.ordinal() : -1;
        insertStatement.bindLong(2, audioId);
        insertStatement.bindString(3, fileName);
        insertStatement.bindString(4, artist);
        insertStatement.bindString(5, title);
        insertStatement.bindLong(6, type);
        insertStatement.bindLong(7, ownerId);
        insertStatement.bindLong(8, bitrate);
        insertStatement.bindLong(9, duration);
        insertStatement.bindString(10, composer == null ? "" : composer);
        insertStatement.bindString(11, entry.album == null ? "" : entry.album);
        AppLog.logInfo("import vk path = " + fileName + " album = " + entry.album);
        // The insert locks on PlayerDatabase.class, so it runs one at a time with other code that
        // locks on that class.
        synchronized (PlayerDatabase.class) {
            insertStatement.executeInsert();
        }
    }

    private void importTagFile(String fileName) {
        TagEncData tag = TagEncData.readTagsDefault(fileName);
        // Files need a known artist and a non-empty comment, because the ids are taken from the
        // comment.
        if (StringUtils.isEmptyOrUnknown(tag.artist) || TextUtils.isEmpty(tag.comment))
            return;
        // the comment tag holds "<ownerId>_<audioId>"
        final String[] pair = tag.comment.split("_");
        // Example: "42_100" gives owner 42 and audio 100. "42_100_1" has three parts and is
        // skipped, and "x_100" fails to parse and is skipped.
        if (pair.length != 2)
            return;
        final long audioId;
        final long ownerId;
        try {
            audioId = Long.parseLong(pair[1]);
            ownerId = Long.parseLong(pair[0]);
        } catch (NumberFormatException e) {
            return;
        }
        // The text tags are decoded with the preferred charset before they are stored. The genre
        // tag fills the composer column.
        tag.applyEncoding(tagCharset);
        insertTrack(ownerId, audioId, fileName, tag.artist, tag.title, tag.duration, tag.bitrate, tag.genre);
    }

    /**
     * A missing or empty directory yields nothing. Each subdirectory is scanned on its own, with
     * its own lookup batch, before this loop continues.
     */
    private void scanDirectory(File dir) throws IOException {
        if (!dir.exists())
            return;
        File[] list = dir.listFiles();
        if (list == null || list.length <= 0)
            return;
        android.support.v4.util.LongSparseArray needIds = new android.support.v4.util.LongSparseArray();
        ArrayList<StringBuilder> queuesIds = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        queuesIds.add(stringBuilder);
        for (final File file : list) {
            if (file.isDirectory()) {
                scanDirectory(file);
                continue;
            }
            final String filePath = file.getAbsolutePath();
            String fileName = file.getName();
            final boolean isAudio = TrackFiles.isAudioName(fileName);
            // Non-audio names containing a dot are skipped. Names without any dot still go on,
            // since cached files can lack an extension.
            if (!isAudio && fileName.indexOf('.') >= 0)
                continue;
            if (isAudio)
                fileName = TrackFiles.stripExtension(fileName);
            // cached files are named "<ownerId>_<audioId>"
            final String[] pair = fileName.split("_");
            // Names that are not two parts, or whose parts do not parse, fall back to the comment
            // tag, but only for audio files.
            if (pair.length != 2) {
                if (isAudio)
                    importTagFile(filePath);
                continue;
            }
            final long audioId;
            final long ownerId;
            try {
                audioId = Long.parseLong(pair[1]);
                ownerId = Long.parseLong(pair[0]);
            } catch (NumberFormatException e) {
                if (isAudio)
                    importTagFile(filePath);
                continue;
            }
            // An audio file whose own tags give an artist is stored directly and needs no VK
            // lookup.
            if (isAudio) {
                TagEncData tag = TagEncData.readTags(filePath, false);
                if (!TextUtils.isEmpty(tag.artist)) {
                    tag.applyEncoding(tagCharset);
                    insertTrack(ownerId, audioId, filePath, tag.artist, tag.title, tag.duration, tag.bitrate, tag.genre);
                    continue;
                }
            }
            // Pending files are keyed by audio id, and their "<owner>_<audio>" names are joined
            // with commas. Once a chunk passes 600 characters a new one is started, so each chunk
            // becomes one request.
            needIds.put(audioId, filePath);
            int length = stringBuilder.length();
            if (length == 0) {
                stringBuilder.append(fileName);
            } else if (length > 600) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(",").append(fileName);
                queuesIds.add(stringBuilder);
            } else {
                stringBuilder.append(",").append(fileName);
            }
        }
        // The lookup runs only when ids are pending and an account is logged in. Otherwise the
        // pending files are not stored.
        if (needIds.size() != 0 && VkAccount.getInstance().isLoggedIn())
            try {
                for (StringBuilder builder : queuesIds) {
                    for (Audio audioVk : (ArrayList<Audio>) VkApi.getInstance().getAudiosById(builder.toString())) {
                        // Results whose id was not requested from this directory are ignored.
                        String filePath = (String) needIds.get(audioVk.getId());
                        if (filePath != null) {
                            // The bitrate is estimated from the reported duration and the file
                            // size on disk.
                            final int bitrate = VkApi.estimateBitrate(audioVk.getDuration(), new File(filePath).length());
                            insertTrack(((AudioVk) audioVk).getOwnerId(), audioVk.getId(), filePath, audioVk.getArtist(), audioVk.getTitle(), audioVk.getDuration(), bitrate, audioVk.getComposer());
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                // Network or parse failures become an IOException carrying only the message. It
                // ends this scan and leaves execute after the statement is released.
                throw new IOException(e.getMessage());
            }
    }
}
