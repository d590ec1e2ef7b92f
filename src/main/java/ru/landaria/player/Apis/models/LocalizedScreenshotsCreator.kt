package ru.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable

object LocalizedScreenshotsCreator : Parcelable.Creator<LocalizedScreenshots> {
    /**
     * Goes through the parcel constructor, which reads fields in the order writeToParcel wrote
     * them.
     */
    override fun createFromParcel(parcel: Parcel): LocalizedScreenshots {
        return LocalizedScreenshots(parcel)
    }

    override fun newArray(size: Int): Array<LocalizedScreenshots?> {
        return arrayOfNulls(size)
    }
}
