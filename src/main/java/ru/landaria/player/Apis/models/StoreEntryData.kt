/*
 * Holds one store entry as Moshi reads it from the JSON keys named in the @Json annotations, and
 * carries it between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle all thirteen fields in one fixed order, and CREATOR builds new instances through
 * that constructor, so a field added on one side must be added at the same position on the other.
 */
package ru.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

/**
 * promo, inAppId and the two descriptions are private, so outside code can't read them, yet they
 * still travel through the parcel.
 */
class StoreEntryData(
        @field:Json(name = "name") val name: String,
        @field:Json(name = "package_names") val packageNames: List<String>,
        @field:Json(name = "category_id") val categoryId: String,
        @field:Json(name = "icon") val iconUrl: String,
        @field:Json(name = "badge_id") val badgeId: String?,
        @field:Json(name = "screenshots") val screenshots: LocalizedScreenshots,
        @field:Json(name = "promo") private val promo: LocalizedUrl,
        @field:Json(name = "type") val type: String,
        @field:Json(name = "in_app_id") private val inAppId: String?,
        @field:Json(name = "prices_from_site") val prices: List<Price>,
        @field:Json(name = "short_description") private val shortDescription: String?,
        @field:Json(name = "full_description") private val fullDescription: String?,
        @field:Json(name = "download_url") val downloadUrl: String?

) : Parcelable {
    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; nested objects load
     * with their own class loader and prices with Price.CREATOR.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.createStringArrayList(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable<LocalizedScreenshots>(LocalizedScreenshots::class.java.classLoader),
            parcel.readParcelable<LocalizedUrl>(LocalizedUrl::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(Price.CREATOR),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeStringList(packageNames)
        parcel.writeString(categoryId)
        parcel.writeString(iconUrl)
        parcel.writeString(badgeId)
        parcel.writeParcelable(screenshots, flags)
        parcel.writeParcelable(promo, flags)
        parcel.writeString(type)
        parcel.writeString(inAppId)
        // Pairs with createTypedArrayList(Price.CREATOR) on the reading side.
        parcel.writeTypedList(prices)
        parcel.writeString(shortDescription)
        parcel.writeString(fullDescription)
        parcel.writeString(downloadUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it as the class's static CREATOR field when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<StoreEntryData> {
        override fun createFromParcel(parcel: Parcel): StoreEntryData {
            return StoreEntryData(parcel)
        }

        override fun newArray(size: Int): Array<StoreEntryData?> {
            return arrayOfNulls(size)
        }
    }

}
