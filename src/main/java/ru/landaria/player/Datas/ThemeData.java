/*
 * Describes a theme package as PackageData plus a theme id and a price tier derived from the
 * package name. Every constructor except the Parcel one computes the tier with resolvePriceType.
 * The Parcel constructor instead restores the tier from the ordinal that writeToParcel stores,
 * reading the fields after the superclass data in the same order they were written.
 */
package ru.landaria.player.Datas;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class ThemeData extends PackageData {
    /**
     * Raw Creator type; createFromParcel delegates to the Parcel constructor, so the read order
     * matches writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ThemeData createFromParcel(Parcel parcel) {
            return new ThemeData(parcel);
        }

        @Override
        public ThemeData[] newArray(int size) {
            return new ThemeData[size];
        }
    };

    public int themeId;
    private final PriceType priceType;

    /**
     * Тип продукта: платный/бесплатный
     */
    public enum PriceType {
        free,  // бесплатное
        paid,
        forPaidPlayer
    }

    public ThemeData(String packageName, String nameTheme, PackageData.Availability availability, int themeId) {
        super(packageName, nameTheme, availability);
        this.themeId = themeId;
        priceType = resolvePriceType(packageName);
    }

    /**
     * This variant stores the description in the inherited url field and leaves themeId at 0.
     */
    public ThemeData(String packageName, String nameTheme, PackageData.Availability availability, String description) {
        super(packageName, nameTheme, availability);
        priceType = resolvePriceType(packageName);
        this.url = description;
    }

    public ThemeData(String packageName, String nameTheme, Drawable icon, int themeId, PackageData.Availability availability) {
        super(packageName, nameTheme, icon, availability);
        this.themeId = themeId;
        priceType = resolvePriceType(packageName);
    }

    public ThemeData(Parcel parcel) {
        super(parcel);
        // The superclass must consume exactly what its writeToParcel wrote, or these two reads
        // would pick up the wrong ints.
        themeId = parcel.readInt();
        // Depends on enum order: ordinal 2 is forPaidPlayer now, so reordering the constants would
        // map stored values to different tiers.
        priceType = PriceType.values()[parcel.readInt()];
    }

    public PriceType getPriceType() {
        return priceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(themeId);
        // Stored as an ordinal, which the Parcel constructor maps back by index into values().
        parcel.writeInt(priceType.ordinal());
    }

    @Override
    public String toString() {
        return "ThemeData{" + "id=" + themeId + "} " + super.toString();
    }

    /**
     * The price depends only on the package name. The null check is needed because a switch on a
     * null String throws. For example, "ru.landaria.player.skin.redline" gives forPaidPlayer, and
     * any unlisted name gives free.
     */
    private PriceType resolvePriceType(String packageName) {
        if (packageName == null)
            return PriceType.free;
        switch (packageName) {
            case "ru.landaria.player.skin.thegrand":
            case "ru.landaria.player.skin.exoblur":
                return PriceType.paid;
            case "ru.landaria.player.skin.redline":
                return PriceType.forPaidPlayer;
            default:
                return PriceType.free;
        }
    }
}
