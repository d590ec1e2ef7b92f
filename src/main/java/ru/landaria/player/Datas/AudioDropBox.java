/*
 * Extends Audio with one extra string, dropboxPath, which alone decides equality and hashing;
 * instances come from a database cursor row or from a Parcel.
 */
package ru.landaria.player.Datas;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class AudioDropBox extends Audio {
    private static final long serialVersionUID = 2L;

    private String dropboxPath;

    public AudioDropBox(String id, String album, String artist, String url) {
        super(id, album, artist, url);
    }

    public AudioDropBox() {
    }

    public String getDropboxPath() {
        return dropboxPath;
    }

    public void setDropboxPath(String dropboxPath) {
        this.dropboxPath = dropboxPath;
    }

    /**
     * Expects the cursor to sit on a row whose columns come in this order: 0 path, 1 title, 2
     * artist, 3 url, 4 album, 5 genre, 6 bitrate, 7 total time, 8 aid.
     */
    public static AudioDropBox fromCursor(Cursor cursor) {
        AudioDropBox audio = new AudioDropBox();
        audio.url = cursor.getString(3);
        audio.album = cursor.getString(4);
        audio.title = cursor.getString(1);
        audio.artist = cursor.getString(2);
        audio.dropboxPath = cursor.getString(0);
        audio.genre = cursor.getString(5);
        audio.bitrate = cursor.getInt(6);
        audio.totalTime = cursor.getInt(7);
        audio.aid = cursor.getLong(8);

        return audio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only exact AudioDropBox instances can be equal, and only by dropboxPath; Audio fields
        // such as title or url are ignored.
        if (o == null || AudioDropBox.class != o.getClass()) return false;

        AudioDropBox that = (AudioDropBox) o;

        if (!dropboxPath.equals(that.dropboxPath)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing dropboxPath alone, with 0 for a null path.
        return dropboxPath != null ? dropboxPath.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AudioDropBox{" +
                "dropboxPath='" + dropboxPath + '\'' +
                "} " + super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Audio's fields are written first and the path last; the Parcel constructor reads them
        // back in the same order.
        super.writeToParcel(dest, flags);
        dest.writeString(dropboxPath);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AudioDropBox createFromParcel(Parcel source) {
            return new AudioDropBox(source);
        }

        public AudioDropBox[] newArray(int size) {
            return new AudioDropBox[size];
        }
    };

    protected AudioDropBox(Parcel in) {
        super(in);
        dropboxPath = in.readString();
    }
}
