package ru.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcel creator for LocalizedUrl only. Subclasses supply their own CREATOR.
 */
object LocalizedUrlCreator : Parcelable.Creator<LocalizedUrl> {
    override fun createFromParcel(parcel: Parcel): LocalizedUrl {
        return LocalizedUrl(parcel)
    }

    override fun newArray(size: Int): Array<LocalizedUrl?> {
        return arrayOfNulls(size)
    }
}
