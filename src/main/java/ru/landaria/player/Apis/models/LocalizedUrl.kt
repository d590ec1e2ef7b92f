package ru.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

open class LocalizedUrl(@field:Json(name = "url") val url: String,
                        @field:Json(name = "langs") val langs: List<String>?) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The constructor reads url and then langs, so this order must not change.
        parcel.writeString(url)
        // A null list stays null after the round trip through createStringArrayList.
        parcel.writeStringList(langs)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(source: Parcel) : this(
            source.readString(),
            source.createStringArrayList()
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalizedUrl> = LocalizedUrlCreator
    }
}
