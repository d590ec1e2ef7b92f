/*
 * Describes a track stored on the device, with its AbsAudio properties backed by constructor
 * values or fixed answers: it is never downloading, streaming or liked. Identity rests on title
 * and url, ordering on title alone, and cover lookups go through ImageUtils using the url. It can
 * be parcelled, serialized and cloned, and LocalAudioCue extends it by appending fields after
 * those written here.
 */
package ru.landaria.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

import ru.landaria.player.Helpers.AudioHelper
import ru.landaria.player.Utils.FileUtils
import ru.landaria.player.Utils.ImageUtils

/**
 * Only album, artist, title and url are required; the rest default to 0 or null.
 */
open class LocalAudio(
        override val album: String?,
        override val artist: String?,
        override val title: String,
        override val url: String,
        private val aid: Long = 0,
        override val genre: String? = null,
        private val totalTime: Int = 0,
        override var bitrate: Int = 0,
        val albumYear: Int = 0)
    : AbsAudio(), java.io.Serializable, Cloneable, Comparable<LocalAudio> {


    override val year: Int
        get() = albumYear

    override val fileName: String
        get() = FileUtils.getFileName(url)

    override val coverPath: String
        get() {
            val imagePath = FileUtils.getImagePath(url)
            // Falls back to the track url when no image path is found; otherwise the image's
            // full path is used.
            return if (imagePath == null) url else imagePath
        }

    val rawUrl: String
        get() = url

    override val duration: Int
        get() = totalTime

    override val albumId: Long
        get() = aid

    override val isDownloading: Boolean
        get() = false

    override val isStreaming: Boolean
        get() = false

    override val isLiked: Boolean
        get() = false

    /**
     * Supplies the mapper that getCoverUrlSync hands to ImageUtils.getSuitableImagePath, built
     * from this track's flags and url.
     */
    public override fun coverUrlMapper(useCache: Boolean): (Boolean) -> String =
            ImageUtils.getFlagsWithUseLegacyImageType(AudioHelper.getFlags(this), url, true)

    fun compareByTitle(other: LocalAudio): Int {
        return title.compareTo(other.title)
    }

    /**
     * Sorting is by title only, so two tracks with one title but different urls compare as 0 while
     * equals returns false.
     */
    override fun compareTo(other: LocalAudio): Int {
        return compareByTitle(other)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class check keeps a LocalAudio from equalling a LocalAudioCue with the same
        // title and url.
        if (other == null || javaClass != other.javaClass) return false

        val audio = other as LocalAudio

        return title == audio.title && url == audio.url
    }

    override fun hashCode(): Int {
        var result: Int = title.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    /**
     * Returns currentValue, which is BASE_VALUE + 2, that is 2, unless CURRENT_VALUE is
     * reassigned.
     */
    override fun describeContents(): Int {
        return currentValue
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Object.clone gives a shallow copy, and it doesn't throw here because the class
        // implements Cloneable.
        return super.clone()
    }

    /**
     * Reads the nine fields in the order writeToParcel writes them; subclasses call this first and
     * then read their own fields.
     */
    protected constructor(inn: Parcel) : this(inn.readString(), inn.readString(), inn.readString(), inn.readString(), inn.readLong(), inn.readString(), inn.readInt(), inn.readInt(), inn.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(album)
        dest.writeString(artist)
        dest.writeString(title)
        dest.writeString(url)
        dest.writeLong(aid)
        dest.writeString(genre)
        dest.writeInt(totalTime)
        dest.writeInt(bitrate)
        dest.writeInt(albumYear)
    }

    companion object {

        private const val BASE_VALUE = 0
        private var CURRENT_VALUE = BASE_VALUE + 2

        val baseValue: Int
            get() = BASE_VALUE
        val currentValue: Int
            get() = CURRENT_VALUE

        private const val serialVersionUID = 2L

        @JvmField
        val CREATOR: Parcelable.Creator<LocalAudio> = object : Parcelable.Creator<LocalAudio> {
            override fun createFromParcel(source: Parcel): LocalAudio {
                return LocalAudio(source)
            }

            override fun newArray(size: Int): Array<LocalAudio?> {
                return arrayOfNulls(size)
            }
        }
    }
}
