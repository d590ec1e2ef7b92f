/*
 * Carries the tag values of one audio file together with three per-field codes. readTags creates
 * an empty instance and lets MainActivity.readTagsEncoding fill it. A charset is then applied:
 * code 1 sends a field through MediaScanTask.convertCharset, code 2 through convertLatin1, and any
 * other code leaves it unchanged. copyTo runs that decoding and then copies the results onto an
 * Audio track.
 */
package ru.landaria.player.Datas;

import android.text.TextUtils;

import ru.landaria.player.App;
import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Tasks.MediaScanTask;

/**
 * Tags read from an audio file, with per-field flags telling how title, artist and album
 * have to be re-decoded with a charset.
 *
 * @see #decodeTitle(String)
 */
public class TagEncData {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String comment;
    public int duration;
    public int bitrate;

    /**
     * These codes are read only by the decode methods, and only the values 1 and 2 trigger a
     * conversion.
     */
    public int encTitle;
    public int encArtist;
    public int encAlbum;

    public static TagEncData readTagsDefault(String filename) {
        // Same as readTags with convertEncoding set to true.
        return readTags(filename, true);
    }

    public static TagEncData readTags(String filename, boolean convertEncoding) {
        TagEncData tag = new TagEncData();
        MainActivity.readTagsEncoding(filename, tag, convertEncoding);
        return tag;
    }

    /** Applies decoding using the charset chosen in the app preferences. */
    public void applyEncodingFromPrefs() {
        String charsetName = PrefFragment.getCharsetName(App.getPreferences());
        applyEncoding(charsetName);
    }

    public void applyEncoding(String charsetName) {
        // A null charset skips all three fields and leaves them exactly as read.
        if (charsetName != null) {
            decodeTitle(charsetName);
            decodeArtist(charsetName);
            decodeAlbum(charsetName);
        }
    }

    public void decodeTitle(String charsetName) {
        // encTitle is never reset, so calling this twice converts the title twice.
        if (encTitle == 1) {
            title = MediaScanTask.convertCharset(title, charsetName);
        } else if (encTitle == 2) {
            title = MediaScanTask.convertLatin1(title, charsetName);
        }
    }

    public void decodeArtist(String charsetName) {
        if (encArtist == 1) {
            artist = MediaScanTask.convertCharset(artist, charsetName);
        } else if (encArtist == 2) {
            artist = MediaScanTask.convertLatin1(artist, charsetName);
        }
    }

    public void decodeAlbum(String charsetName) {
        if (encAlbum == 1) {
            album = MediaScanTask.convertCharset(album, charsetName);
        } else if (encAlbum == 2) {
            album = MediaScanTask.convertLatin1(album, charsetName);
        }
    }

    /**
     * Applies decoding with the given charset and writes non-empty fields onto the audio track.
     * Empty title/artist/album/genre are not written.
     */
    public void copyTo(Audio audio, String charsetName) {
        // Decoding overwrites this object's own fields before they are copied, so copyTo also
        // changes the TagEncData itself.
        applyEncoding(charsetName);
        if (!TextUtils.isEmpty(title)) {
            audio.setTitle(title);
        }
        if (!TextUtils.isEmpty(artist)) {
            audio.setArtist(artist);
        }
        if (!TextUtils.isEmpty(album)) {
            audio.setAlbum(album);
        }
        if (!TextUtils.isEmpty(genre)) {
            audio.setGenre(genre);
        }
        // Duration and bitrate are copied unconditionally, including zero values.
        audio.setDuration(duration);
        audio.setBitrate(bitrate);
    }

    @Override
    public String toString() {
        return "TagEncData{" +
                "title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", duration=" + duration +
                ", bitrate=" + bitrate +
                '}';
    }
}
