/*
 * Immutable VK audio album record (id and title). It is built from API JSON arrays through
 * fromJsonArray and passed between components as a Parcelable or Serializable. The Parcel form
 * writes the id first and then the title.
 */
package ru.landaria.player.Datas.vk;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.landaria.player.Apis.VkApi;

public class AudioAlbum implements Parcelable, Serializable {

    /**
     * Заголовок альбома
     */
    public final String title;

    /**
     * Id альбома
     */
    public final long album_id;

    /**
     * Fixed version for Java serialization; changing the fields affects whether previously
     * serialized albums can still be read.
     */
    private static final long serialVersionUID = 1;

    public AudioAlbum(long album_id, String title) {
        this.title = title;
        this.album_id = album_id;
    }


    /**
     * Reads in the same order as writeToParcel: album_id, then title.
     */
    AudioAlbum(Parcel in) {
        this.album_id = in.readLong();
        this.title = in.readString();
    }

    /**
     * "id" is required, and getLong throws JSONException when it is absent. The title is optional:
     * optString gives an empty string when it is missing, and HTML entities are unescaped through
     * VkApi.
     */
    private static AudioAlbum fromJson(JSONObject o) throws JSONException {
        return new AudioAlbum(o.getLong("id"),
                VkApi.unescapeHtml(o.optString("title")));
    }


    /**
     * Returns a raw ArrayList in the same order as the JSON array, and an empty array gives an
     * empty list. One malformed element aborts the whole conversion with JSONException.
     */
    public static ArrayList fromJsonArray(JSONArray array) throws JSONException {
        ArrayList albums = new ArrayList();
        int l = array.length();
        for (int i = 0; i < l; i++) {
            albums.add(fromJson(array.getJSONObject(i)));
        }
        return albums;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.album_id);
        dest.writeString(this.title);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AudioAlbum createFromParcel(Parcel in) {
            return new AudioAlbum(in);
        }

        @Override
        public AudioAlbum[] newArray(int size) {
            return new AudioAlbum[size];
        }
    };
}
