/*
 * Browsing state for the on-device section. It adds a folder path and an artist to the base list,
 * title and search. Values persist under keys prefixed "state.phone2", with AllTracks as the list
 * when none is stored, and travel in a parcel after the base fields. getTitle2 returns localized
 * names for the fixed lists and the stored title otherwise. Equality and hashing cover the path
 * but leave out the artist.
 */
package ru.landaria.player.Datas.states;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import ru.landaria.player.App;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class PhoneStateData extends AbsStateData {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Object[] newArray(int i) {
            return newArrayOf(i);
        }

        public PhoneStateData fromParcel(Parcel source) {
            return new PhoneStateData(source);
        }

        public PhoneStateData[] newArrayOf(int i) {
            return new PhoneStateData[i];
        }
    };

    public String path;
    public String artist;

    public PhoneStateData(ItemList item, String title) {
        // Argument order here is item, search, title, path, artist, unlike the base order of item,
        // title, search. The title therefore goes in the third slot.
        this(item, null, title, null, null);
    }

    /**
     * Search comes before title in this signature, so swapping two String arguments compiles
     * silently.
     */
    public PhoneStateData(ItemList item, String search, String title, String path, String artist) {
        super(item, title, search);
        this.path = path;
        this.artist = artist;
    }

    public PhoneStateData(SharedPreferences sp) {
        // The list is read from App.getPreferences() through loadItem. The title and search come
        // from the passed sp.
        super(loadItem(), sp.getString("state.phone2.title", null),
                sp.getString("state.phone2.search", null));

        this.path = sp.getString("state.phone2.path", null);
        this.artist = sp.getString("state.phone2.artist", null);
    }

    protected PhoneStateData(Parcel source) {
        // The base fields are consumed first, then path and artist, mirroring writeToParcel.
        super(source);

        this.path = source.readString();
        this.artist = source.readString();
    }

    public static PhoneStateData fromPrefs() {
        return new PhoneStateData(App.getPreferences());
    }

    public static ItemList loadItem() {
        return ItemList.ofIndex(App.getPreferences().getInt("state.phone2.item", ItemList.AllTracks.ordinal()));
    }

    public static String loadTitle() {
        return App.getPreferences().getString("state.phone2.title", null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        PhoneStateData that = (PhoneStateData) o;
        // The artist is not compared, so two states that differ only in artist are equal. hashCode
        // likewise ignores it.
        return path != null
                ? path.equals(that.path)
                : that.path == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the path with the base hash in the same way the base class combines its fields,
        // keeping the hash consistent with equals.
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PhoneStateData{" +
                "path='" + path + '\'' +
                ", artist='" + artist + '\'' +
                "} " + super.toString();
    }

    @Override
    public String getTitle2() {
        // Lists such as Album, Artist or Playlist fall through and show the stored title.
        switch (list) {
            case AllTracks:
                return ResourceUtils.getString2(R.string.all_songs);
            case Folders:
                return ResourceUtils.getString2(R.string.folders);
            case RecentlyAdded:
                return ResourceUtils.getString2(R.string.recently_added);
        }
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, in the order the Parcel constructor reads them back.
        dest.writeString(this.path);
        dest.writeString(this.artist);
    }

    @Override
    protected void writePrefs(SharedPreferences.Editor editor) {
        // Writes every key the SharedPreferences constructor and loadItem read. A null value is
        // passed straight to putString.
        editor.putString("state.phone2.title", title);
        editor.putInt("state.phone2.item", list.ordinal());
        editor.putString("state.phone2.search", search);
        editor.putString("state.phone2.path", path);
        editor.putString("state.phone2.artist", artist);
    }
}
