package ru.landaria.player.Datas;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installable package (theme or plugin) as listed in the package dialogs. Two entries are
 * equal when they name the same package. The icon is not parcelled.
 */
public abstract class PackageData implements Parcelable {
    public String packageName;
    public String displayName;
    public Drawable icon;
    public Availability availability;
    /**
     * Page or file to get the package from when it is not on Google Play.
     */
    public String url;

    public enum Availability {
        Installed,
        Missed,
        ShouldUpdate
    }

    public PackageData(String packageName, String displayName, Availability availability) {
        this.packageName = packageName;
        this.displayName = displayName;
        this.availability = availability;
    }

    public PackageData(String packageName, String displayName, Drawable icon,
                       Availability availability) {
        this(packageName, displayName, availability);
        this.icon = icon;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected PackageData(Parcel in) {
        packageName = in.readString();
        displayName = in.readString();
        availability = Availability.values()[in.readInt()];
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(displayName);
        dest.writeInt(availability.ordinal());
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageData that = (PackageData) o;

        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PackageData{" +
                "packageName='" + packageName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", availability=" + availability +
                '}';
    }
}
