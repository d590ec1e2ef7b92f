package ru.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import ru.landaria.player.Datas.LanguageFormatter

class LocalizedScreenshots(url: String, langs: List<String>?,
                           @field:Json(name = "size") private val size: Int,
                           @field:Json(name = "small_url") private val smallUrl: String?) : LocalizedUrl(url, langs) {
    /**
     * The url is a format string that takes the formatted language and a 1-based index. With a
     * size of 3 this gives three URLs for indexes 1, 2 and 3, and a size of 0 gives an empty list.
     */
    fun formatUrls(playerLang: String) = (1..size).map { String.format(url, LanguageFormatter
            .format(playerLang, langs ?: emptyList()), it) }

    fun formatUrlsForLang(playerLang: String): List<String> {
        // Without a small URL this falls back to the full-size URLs.
        val d = smallUrl ?: return formatUrls(playerLang)
        return (1..size).map { String.format(d, LanguageFormatter
                .format(playerLang, langs ?: emptyList()), it) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order of url, langs, size and smallUrl must match the parcel constructor's
        // read order.
        super.writeToParcel(parcel, flags)
        parcel.writeInt(size)
        parcel.writeString(smallUrl)
    }

    constructor(parcel: Parcel): this(parcel.readString(), parcel.createStringArrayList(),
            parcel.readInt(), parcel.readString())

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalizedScreenshots> = LocalizedScreenshotsCreator
    }
}
