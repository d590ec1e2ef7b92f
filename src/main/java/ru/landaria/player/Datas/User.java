/*
 * Holds a user's id, names, photo URL and status, built from a JSON object by fromJson and passed
 * between components as a Parcel; the class is also Serializable.
 */
package ru.landaria.player.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.landaria.player.Apis.VkApi;

public class User implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public long uid;
    public String first_name;
    public String last_name;
    public String photo_medium;
    public String status;

    /**
     * Private, so instances come only from fromJson or the Parcel constructor.
     */
    private User() {
    }

    public static User fromJson(JSONObject jsonObj) {
        try {
            final User user = new User();
            // The "id" value is read as a string and parsed to a long; a missing "id", name or
            // "photo_medium" throws JSONException, which is rethrown unchecked, while a missing
            // "status" becomes an empty string.
            user.uid = Long.parseLong(jsonObj.getString("id"));
            user.first_name = VkApi.decodeText(jsonObj.getString("first_name"));
            user.last_name = VkApi.decodeText(jsonObj.getString("last_name"));
            user.photo_medium = jsonObj.getString("photo_medium");
            user.status = jsonObj.optString("status");
            return user;
        } catch (JSONException e) {
            throw User.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below.
        dest.writeLong(uid);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(photo_medium);
        dest.writeString(status);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    User(Parcel in) {
        uid = in.readLong();
        first_name = in.readString();
        last_name = in.readString();
        photo_medium = in.readString();
        status = in.readString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast throws the original exception; inferring T as RuntimeException frees
        // callers from declaring it.
        throw (T) thrown;
    }
}
