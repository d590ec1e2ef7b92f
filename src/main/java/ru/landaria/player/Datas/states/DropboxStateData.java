/*
 * Browsing state for the Dropbox section, in which the title holds the current folder path. It is
 * rebuilt from preferences keys prefixed "state.dropbox2", with DropboxFolders as the list when
 * none is stored. writePrefs writes these keys back, and a parcel carries only the base fields.
 * getTitle2 substitutes a localized label for the saved list and the root-folder list.
 */
package ru.landaria.player.Datas.states;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import ru.landaria.player.App;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class DropboxStateData extends AbsStateData {

    /**
     * A raw Creator: createFromParcel and newArray delegate to the typed helpers below.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Object[] newArray(int i) {
            return newArrayOf(i);
        }

        public DropboxStateData fromParcel(Parcel source) {
            return new DropboxStateData(source);
        }

        public DropboxStateData[] newArrayOf(int i) {
            return new DropboxStateData[i];
        }
    };

    public DropboxStateData(SharedPreferences sp) {
        // The list comes from App.getPreferences() through loadItem, not from sp. The search and
        // initial title are read from sp.
        super(loadItem(), sp.getString("state.dropbox2.path", null),
                sp.getString("state.dropbox2.search", null));

        // Overwrites the title with the path from App.getPreferences(), so the value read from sp
        // survives only when both preference sets agree.
        this.title = loadPath();
    }

    public DropboxStateData(ItemList item, String title, String search) {
        super(item, title, search);
    }

    public DropboxStateData(ItemList item) {
        this(item, null, null);
    }

    protected DropboxStateData(Parcel in) {
        super(in);
    }

    public static DropboxStateData fromPrefs() {
        return new DropboxStateData(App.getPreferences());
    }

    public static ItemList loadItem() {
        return ItemList.ofIndex(App.getPreferences().getInt("state.dropbox2.item", ItemList.DropboxFolders.ordinal()));
    }

    public static String loadPath() {
        return App.getPreferences().getString("state.dropbox2.path", null);
    }

    @Override
    public String getTitle2() {
        // Any other list, such as DropboxPlaylist, falls through and shows the stored path.
        switch (list) {
            case DropboxSaved:
                return ResourceUtils.getString2(R.string.saved);
            case DropboxFolders:
                return ResourceUtils.getString2(R.string.dropbox);
        }
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "DropboxStateData{} " + super.toString();
    }

    @Override
    protected void writePrefs(SharedPreferences.Editor editor) {
        // Stores the same three keys the SharedPreferences constructor reads back.
        editor.putInt("state.dropbox2.item", list.ordinal());
        editor.putString("state.dropbox2.search", search);
        editor.putString("state.dropbox2.path", title);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields, which keeps it in step with the Parcel constructor that only calls
        // super.
        super.writeToParcel(dest, flags);
    }
}
