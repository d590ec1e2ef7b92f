/*
 * VK user profile parsed from API JSON and exposed through VkProfile for name, status and id. The
 * constructor is private, so instances come only from fromJson or from a Parcel. Instances can
 * also be serialized.
 */
package ru.landaria.player.Datas.vk;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.landaria.player.Apis.VkApi;

public class User implements Parcelable, Serializable, VkProfile {

    public long uid;
    public String first_name;
    public String last_name;
    public String status;
    public String photo_medium;

    private static final long serialVersionUID = 1;

    private User() {
    }

    /**
     * Reads photo_medium before status, matching writeToParcel rather than the field declaration
     * order.
     */
    User(Parcel in) {
        this.uid = in.readLong();
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.photo_medium = in.readString();
        this.status = in.readString();
    }

    public static User fromJson(JSONObject jsonObject) throws JSONException {
        User user = new User();
        // The id is read as a string and then parsed. A non-numeric value throws
        // NumberFormatException rather than JSONException.
        user.uid = Long.parseLong(jsonObject.getString("id"));
        user.first_name = VkApi.unescapeHtml(jsonObject.getString("first_name"));
        user.last_name = VkApi.unescapeHtml(jsonObject.getString("last_name"));
        // photo_medium is required. status is optional and becomes an empty string when it is
        // absent.
        user.photo_medium = jsonObject.getString("photo_medium");
        user.status = jsonObject.optString("status");
        return user;
    }


    @Override
    public String getName() {
        // Joins the first and last name with a space, e.g. "Ann" and "Lee" give "Ann Lee". A null
        // part prints as "null".
        return first_name + " " + last_name;
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    @Override
    public long getUid() {
        return this.uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.uid);
        dest.writeString(this.first_name);
        dest.writeString(this.last_name);
        dest.writeString(this.photo_medium);
        dest.writeString(this.status);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
