package ru.landaria.player.Datas.vk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A genre of VK's popular tracks: its id for the popular list (0 is every genre) and its title.
 */
public class PopularData implements Parcelable {
    private static final long[] IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 21, 22, 18};
    private static final String[] TITLES = {"All genres", "Rock", "Pop", "Rap & Hip-Hop", "Easy Listening",
            "Dance & House", "Instrumental", "Metal", "Dubstep", "Jazz & Blues", "Drum & Bass", "Trance",
            "Chanson", "Ethnic", "Acoustic & Vocal", "Reggae", "Classical", "Indie Pop", "Speech",
            "Alternative", "Electropop & Disco", "Other"};

    private final long id;
    private final String title;

    public PopularData(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public static ArrayList loadAll() {
        ArrayList<PopularData> list = new ArrayList<>(IDS.length);
        for (int i = 0; i < IDS.length; i++)
            list.add(new PopularData(IDS[i], TITLES[i]));
        return list;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PopularData createFromParcel(Parcel in) {
            return new PopularData(in.readLong(), in.readString());
        }

        public PopularData[] newArray(int size) {
            return new PopularData[size];
        }
    };
}
