package ru.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

class Price(@field:Json(name = "lang") val language: String,
            @field:Json(name = "amount") val amount: Double,
            @field:Json(name = "currency") val currency: String) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The parcel constructor reads language, amount and currency in this same order.
        parcel.writeString(language)
        parcel.writeDouble(amount)
        parcel.writeString(currency)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel): this(parcel.readString(), parcel.readDouble(), parcel.readString())

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Price> = PriceCreator
    }
}
