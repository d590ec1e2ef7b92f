package ru.landaria.player.Datas;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VK track, identified by the pair audio id (held in aid) and owner id; equality and hash use
 * only that pair.
 */
public class AudioVk extends Audio {
    private static final long serialVersionUID = 2L;

    private long ownerId;

    public AudioVk(long audioId, long ownerId) {
        this.aid = audioId;
        this.ownerId = ownerId;
    }

    /**
     * The owner id of a VK track, 0 for any other track.
     */
    public static long ownerIdOf(Audio audio) {
        return audio instanceof AudioVk ? ((AudioVk) audio).ownerId : 0;
    }

    /**
     * Fixed column order, that of PlayerDatabase's vkColumns: 0 title, 1 artist, 2 audio_id,
     * 3 owner_id, 4 composer, 5 duration, 6 bitrate, 7 album. Rows are read last first when
     * reverse is set. The cursor is closed.
     */
    public static ArrayList<Audio> fromCursor(Cursor cursor, boolean reverse) {
        ArrayList<Audio> list = new ArrayList<>(cursor.getCount());
        if (reverse ? cursor.moveToLast() : cursor.moveToFirst()) {
            do {
                AudioVk audio = new AudioVk(cursor.getLong(2), cursor.getLong(3));
                audio.title = cursor.getString(0);
                audio.artist = cursor.getString(1);
                audio.genre = cursor.getString(4);
                audio.totalTime = cursor.getInt(5);
                audio.bitrate = cursor.getInt(6);
                audio.album = cursor.getString(7);
                list.add(audio);
            } while (reverse ? cursor.moveToPrevious() : cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * A track in VK's JSON: id, owner_id, artist, title, duration (s), url; names come
     * HTML-escaped.
     */
    public static AudioVk fromJson(JSONObject o) throws JSONException {
        AudioVk audio = new AudioVk(o.getLong("id"), o.getLong("owner_id"));
        audio.artist = Html.fromHtml(o.optString("artist")).toString();
        audio.title = Html.fromHtml(o.optString("title")).toString();
        audio.totalTime = o.optInt("duration");
        audio.url = o.optString("url");
        return audio;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setAudioId(long audioId) {
        this.aid = audioId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioVk audioVk = (AudioVk) o;

        return aid == audioVk.aid && ownerId == audioVk.ownerId;
    }

    @Override
    public int hashCode() {
        int result = (int) (aid ^ (aid >>> 32));
        result = 31 * result + (int) (ownerId ^ (ownerId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "AudioVk{" +
                "ownerId=" + ownerId +
                "} " + super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(ownerId);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AudioVk createFromParcel(Parcel source) {
            return new AudioVk(source);
        }

        public AudioVk[] newArray(int size) {
            return new AudioVk[size];
        }
    };

    protected AudioVk(Parcel in) {
        super(in);
        ownerId = in.readLong();
    }
}
