package ru.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable

object PriceCreator : Parcelable.Creator<Price> {
    override fun createFromParcel(parcel: Parcel): Price {
        return Price(parcel)
    }

    /**
     * Returns an array filled with nulls, to be filled by the caller.
     */
    override fun newArray(size: Int): Array<Price?> {
        return arrayOfNulls(size)
    }
}
