package ru.landaria.player.Datas;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A track. url is the file path of a local track. Equality and hash use only the class, title and
 * url.
 */
public class Audio implements Parcelable, Serializable {
    private static final long serialVersionUID = 2L;

    protected String url;
    protected String album;
    protected String title;
    protected String artist;
    /**
     * Stored in the "composer" column of the track tables, which holds the genre.
     */
    protected String genre;
    protected int bitrate;
    protected int totalTime;
    /**
     * Row id of the track (audio_id for VK tracks, the lyrics row for lyrics entries).
     */
    protected long aid;

    public Audio() {
    }

    public Audio(String artist, String title, String path, String album) {
        this.artist = artist;
        this.title = title;
        this.url = path;
        this.album = album;
    }

    /**
     * A lyrics entry: id is the lyrics row id.
     */
    public Audio(String artist, String title, long id) {
        this.artist = artist;
        this.title = title;
        this.aid = id;
    }

    public Audio(String path) {
        this.url = path;
    }

    public Audio(Audio audio) {
        url = audio.url;
        album = audio.album;
        title = audio.title;
        artist = audio.artist;
        genre = audio.genre;
        bitrate = audio.bitrate;
        totalTime = audio.totalTime;
        aid = audio.aid;
    }

    /**
     * Fixed column order, that of PlaylistDatabase.trackColumns: 0 title, 1 _data, 2 album,
     * 3 artist, 4 _id, 5 time1, 6 time2, 7 composer, 8 duration, 9 bitrate. A row with a time
     * range gives an AudioCue.
     */
    public static Audio fromCursor(Cursor cursor) {
        String title = cursor.getString(0);
        String path = cursor.getString(1);
        String album = cursor.getString(2);
        String artist = cursor.getString(3);
        int timeStart = cursor.getInt(5);
        int timeEnd = cursor.getInt(6);
        Audio audio = (timeStart != 0 || timeEnd != 0)
                ? new AudioCue(artist, title, path, album, timeStart, timeEnd)
                : new Audio(artist, title, path, album);
        audio.aid = cursor.getLong(4);
        audio.genre = cursor.getString(7);
        audio.totalTime = cursor.getInt(8);
        audio.bitrate = cursor.getInt(9);
        return audio;
    }

    /**
     * Reads every row with fromCursor(Cursor), last row first when reverse is set. The cursor is
     * left open.
     */
    public static ArrayList fromCursor(Cursor cursor, boolean reverse) {
        ArrayList list = new ArrayList(cursor.getCount());
        if (reverse ? cursor.moveToLast() : cursor.moveToFirst()) {
            do {
                list.add(fromCursor(cursor));
            } while (reverse ? cursor.moveToPrevious() : cursor.moveToNext());
        }
        return list;
    }

    public String getPath() {
        return url;
    }

    /**
     * The value of the "_data" column: the same as getPath().
     */
    public String getData() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * The genre, under the name of the column that stores it.
     */
    public String getComposer() {
        return genre;
    }

    public void setComposer(String composer) {
        this.genre = composer;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getDuration() {
        return totalTime;
    }

    public void setDuration(int duration) {
        this.totalTime = duration;
    }

    public long getId() {
        return aid;
    }

    /**
     * The same as getId(); VK lists read it under this name.
     */
    public long getAudioId() {
        return aid;
    }

    public void setLyricsId(long id) {
        this.aid = id;
    }

    public boolean isVk() {
        return this instanceof AudioVk;
    }

    public boolean isDropbox() {
        return this instanceof AudioDropBox;
    }

    /**
     * VK and Dropbox tracks are remote; local files are not.
     */
    public boolean isRemote() {
        return isVk() || isDropbox();
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Audio audio = (Audio) o;

        if (title != null ? !title.equals(audio.title) : audio.title != null) return false;
        return url != null ? url.equals(audio.url) : audio.url == null;
    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Audio{" +
                "artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", aid=" + aid +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses write their own fields after these; the Parcel constructor reads in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(album);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(genre);
        dest.writeInt(bitrate);
        dest.writeInt(totalTime);
        dest.writeLong(aid);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Audio createFromParcel(Parcel source) {
            return new Audio(source);
        }

        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    protected Audio(Parcel in) {
        url = in.readString();
        album = in.readString();
        title = in.readString();
        artist = in.readString();
        genre = in.readString();
        bitrate = in.readInt();
        totalTime = in.readInt();
        aid = in.readLong();
    }
}
