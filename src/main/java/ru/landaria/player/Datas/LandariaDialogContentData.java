package ru.landaria.player.Datas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The texts of one LandariaDialogData in one language: title, description (HTML), button text,
 * the button's link and the image shown above the text.
 */
public class LandariaDialogContentData implements Parcelable {
    public final String lang;
    public final String title;
    public final String description;
    public final String buttonText;
    public final String link;
    public final String imageUrl;

    public LandariaDialogContentData(JSONObject jsonObject, String lang) {
        this.lang = lang;
        title = jsonObject.optString("title");
        description = jsonObject.optString("description");
        buttonText = jsonObject.optString("button_text");
        link = jsonObject.optString("link");
        imageUrl = jsonObject.optString("image_url");
    }

    protected LandariaDialogContentData(Parcel in) {
        lang = in.readString();
        title = in.readString();
        description = in.readString();
        buttonText = in.readString();
        link = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lang);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(buttonText);
        dest.writeString(link);
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LandariaDialogContentData> CREATOR = new Parcelable.Creator<LandariaDialogContentData>() {
        public LandariaDialogContentData createFromParcel(Parcel source) {
            return new LandariaDialogContentData(source);
        }

        public LandariaDialogContentData[] newArray(int size) {
            return new LandariaDialogContentData[size];
        }
    };
}
