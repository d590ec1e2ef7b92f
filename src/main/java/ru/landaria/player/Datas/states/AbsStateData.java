/*
 * Base for per-section browsing state: which list, its title and an optional search query. The
 * state is persisted to shared preferences and passed between components as a Parcelable.
 * Subclasses write their own keys through writePrefs, and save wraps that in one editor,
 * optionally recording the section as current. loadCurrent reads the stored current section and
 * dispatches to that section's factory.
 */
package ru.landaria.player.Datas.states;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.landaria.player.App;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;

/**
 * Saves different application states
 */
public abstract class AbsStateData extends ItemListState implements Parcelable {
    public String search;

    public AbsStateData(ItemList item, String title, String search) {
        super(item, title);
        this.search = search;
    }

    public AbsStateData(AbsStateData stateData) {
        super(stateData.list, stateData.title);

        this.search = stateData.search;
    }

    protected AbsStateData(Parcel in) {
        // Java evaluates arguments left to right, so the list ordinal is read before the title,
        // matching the int, string, string order of writeToParcel.
        super(ItemList.values()[in.readInt()], in.readString());

        this.search = in.readString();
    }

    public abstract String getTitle2();

    protected abstract void writePrefs(SharedPreferences.Editor editor);

    /**
     * commit writes synchronously, unlike the apply used by ListSection.saveCurrent. Passing true
     * also makes this state's section the one loadCurrent restores.
     */
    public final void save(boolean saveSection) {
        final SharedPreferences.Editor edit = App.getPreferences().edit();
        if (saveSection) {
            ListSection.putCurrent(list.section, edit);
        }
        writePrefs(edit);
        edit.commit();
    }

    public static AbsStateData loadCurrent() {
        return forSection(ListSection.loadCurrent());
    }

    public static AbsStateData forSection(ListSection section) {
        // Each of the three sections maps to its own subclass factory, so the default branch is
        // reached by no current constant.
        switch (section) {
            case PHONE:
                return PhoneStateData.fromPrefs();
            case VK:
                return VkStateData.fromAppPreferences();
            case DROPBOX:
                return DropboxStateData.fromPrefs();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbsStateData that = (AbsStateData) o;
        // Null and empty searches compare equal, while a null title still differs from an empty
        // one.
        return list == that.list
                && (title != null
                ? title.equals(that.title)
                : that.title == null)
                && (!TextUtils.isEmpty(search)
                ? search.equals(that.search)
                : TextUtils.isEmpty(that.search));

    }

    @Override
    public int hashCode() {
        int result = list.hashCode();
        result = 31 * result + (title != null ? title.hashCode() : 0);
        // Maps both null and empty searches to 0, keeping the hash consistent with equals.
        result = 31 * result + (!TextUtils.isEmpty(search) ? search.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AbsStateData{" +
                "item=" + list +
                ", title='" + title + '\'' +
                ", search='" + search + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses append their own fields after these three, and their Parcel constructors must
        // read them in the same order.
        dest.writeInt(this.list.ordinal());
        dest.writeString(this.title);
        dest.writeString(this.search);
    }

}
