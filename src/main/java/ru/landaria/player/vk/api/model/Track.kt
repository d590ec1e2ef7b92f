/*
 * Track is a music-track model that Moshi fills from JSON fields named in @Json, and it can also
 * be written to a Parcel or Java-serialized. Two tracks are the same track when audioId and
 * ownerId match, and getAudioKey, uniqueId and equals all use that pair. Cover URLs are built from
 * the image field with a size suffix. The small size comes from a layout dimension. Cache state
 * and playing state are taken from VkAudioHelper and PlayingService instead of being stored in the
 * track.
 */
package ru.landaria.player.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.squareup.moshi.Json
import ru.landaria.player.App
import ru.landaria.player.Datas.main.AbsAudio
import ru.landaria.player.Helpers.AppLog
import ru.landaria.player.R
import ru.landaria.player.Services.PlayingService
import ru.landaria.player.Utils.AudioTextUtils
import ru.landaria.player.vk.helpers.VkAudioHelper
import java.io.Serializable

class Track : AbsAudio, Serializable {
    @Json(name = "my")
    var addedToMyMusic: Boolean? = null

    /**
     * Null, which is the value when the JSON has no "my" field, counts as false.
     */
    fun isAddedToMyMusic(): Boolean {
        return addedToMyMusic == true
    }

    fun getAudioKey(): AudioKey = AudioKey(audioId, ownerId)

    @Json(name = "audio_id")
    private var audioId: Long = 0

    override fun getAudioId(): Long = audioId

    /**
     * Java serialization skips this field, but writeToParcel does write it; -1 is its value before
     * any position is assigned.
     */
    @Transient
    private var _position = -1

    override var position: Int
        get() = _position
        set(v) {
            _position = v
        }

    override val isPlayable: Boolean
        get() = true

    override val durationSec: Int
        get() = duration

    override val artist: String
        get() = AudioTextUtils.setEmptyIfNull(artistTitle)


    override val album: String?
        get() = AudioTextUtils.setEmptyIfNull(albumName)

    override val subtitle: String?
        get() = null

    /**
     * Combines the service-wide isPlaying flag with the cache check, so a cached track always
     * reports false here.
     */
    override val isCurrentlyPlaying: Boolean
        get() = PlayingService.isPlaying && !isCached

    override val isCached: Boolean
        get() = VkAudioHelper.instance.isCached(this)

    override val url: String?
        get() = null

    override val localPath: String?
        get() = null

    override fun getCacheKey() = VkAudioHelper.instance.getCacheKey(this)

    /**
     * Reading title before Moshi or the Parcel constructor sets it throws
     * UninitializedPropertyAccessException, and toString reads it.
     */
    @Json(name = "title")
    override lateinit var title: String
        private set

    @Json(name = "id")
    lateinit var trackId: String
        private set

    @Json(name = "owner_id")
    var ownerId: Long = 0

    @Json(name = "artist_title")
    private var artistTitle: String? = null

    @Json(name = "album_name")
    private var albumName: String? = null

    @Json(name = "albumid")
    var albumId: String? = null
        private set

    @Json(name = "artistid")
    var artistId: String? = null
        private set

    @Json(name = "uma_release_id")
    var umaReleaseId: Int? = null

    @Json(name = "length")
    var duration: Int = 0
        private set

    @Json(name = "img")
    var image: String? = null

    @Json(name = "lyrics_id")
    var lyricsId: Int? = null

    @Json(name = "favorite_id")
    var favouriteId: String? = null

    @Json(name = "seq_no")
    var seqNumber: Int? = null

    @Json(name = "offset")
    var offset: Int? = null

    @Json(name = "extra_duration_string")
    var durationString: String? = null

    @Json(name = "cached")
    var isAvailableInFavourites = false

    @Json(name = "state")
    var state: Int = 0

    /**
     * Any non-zero state value counts as blocked.
     */
    override val isBlocked: Boolean
        get() = state != 0

    /**
     * For example, ownerId 5 and audioId 42 give "5_42".
     */
    override val uniqueId: String
        get() = "${ownerId}_$audioId"

    // The returned function ignores its own argument and uses the size requested here
    override fun getCover(big: Boolean): (Boolean) -> String? = {
        when {
            // getCover and hasCover agree on this: a null or empty image means there is no cover.
            image.isNullOrEmpty() -> null
            big -> image
            else -> {
                // With smallImageSize 70, an image value img becomes "img_70-70".
                AppLog.logDebug("cover size = $smallImageSize")
                "${image}_$smallImageSize-$smallImageSize"
            }
        }
    }

    override val hasCover: Boolean
        get() = !TextUtils.isEmpty(image)

    companion object {
        // Pins the Java serialization stream version, so Tracks serialized earlier fail to load if
        // this number changes.
        private const val serialVersionUID = 2L

        @JvmField
        val CREATOR: Parcelable.Creator<Track> = object : Parcelable.Creator<Track> {
            // Delegates to the protected Parcel constructor, which reads fields back in the order
            // writeToParcel wrote them.
            override fun createFromParcel(source: Parcel): Track = Track(source)
            override fun newArray(size: Int): Array<Track?> = arrayOfNulls(size)
        }

        // Item height rounded down to a multiple of 10
        private val smallImageSize: Int by lazy {
            // Computed once, on first use, from the application's resources; for example, a 72 px
            // item height gives 70.
            App.getInstance().resources.getDimensionPixelSize(R.dimen.list_track_item_height) / 10 * 10
        }
    }

    /**
     * Leaves title and trackId unset until deserialization assigns them.
     */
    constructor()

    //region Parcelable implementation

    override fun describeContents() = 0

    /**
     * Parcel data has no field names, so this write order must match the reads in the Parcel
     * constructor exactly; add any new field at the same position in both places.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeValue is used for the nullable boxed fields so that null survives the round trip,
        // while writeString handles null on its own.
        dest.writeValue(this.addedToMyMusic)
        dest.writeString(this.albumId)
        dest.writeString(this.albumName)
        dest.writeString(this.artistId)
        dest.writeString(this.artistTitle)
        dest.writeLong(this.audioId)
        // The Boolean travels as byte 1 or 0, and the reader turns any non-zero byte back into
        // true.
        dest.writeByte(if (this.isAvailableInFavourites) 1.toByte() else 0.toByte())
        dest.writeInt(this.duration)
        dest.writeString(this.durationString)
        dest.writeString(this.favouriteId)
        dest.writeString(this.image)
        dest.writeValue(this.lyricsId)
        dest.writeValue(this.offset)
        dest.writeLong(this.ownerId)
        dest.writeValue(this.seqNumber)
        dest.writeInt(this.state)
        dest.writeString(this.title)
        dest.writeString(this.trackId)
        dest.writeValue(this.umaReleaseId)
        dest.writeInt(this._position)
    }

    protected constructor(`in`: Parcel) {
        this.addedToMyMusic = `in`.readValue(Boolean::class.java.classLoader) as Boolean?
        this.albumId = `in`.readString()
        this.albumName = `in`.readString()
        this.artistId = `in`.readString()
        this.artistTitle = `in`.readString()
        this.audioId = `in`.readLong()
        this.isAvailableInFavourites = `in`.readByte().toInt() != 0
        this.duration = `in`.readInt()
        this.durationString = `in`.readString()
        this.favouriteId = `in`.readString()
        this.image = `in`.readString()
        this.lyricsId = `in`.readValue(Int::class.java.classLoader) as Int?
        this.offset = `in`.readValue(Int::class.java.classLoader) as Int?
        this.ownerId = `in`.readLong()
        this.seqNumber = `in`.readValue(Int::class.java.classLoader) as Int?
        this.state = `in`.readInt()
        this.title = `in`.readString()
        this.trackId = `in`.readString()
        this.umaReleaseId = `in`.readValue(Int::class.java.classLoader) as Int?
        this._position = `in`.readInt()
    }

    //endregion

    override fun hashCode() = (audioId xor (audioId ushr 32)).toInt()

    /**
     * Equality uses audioId and ownerId, while hashCode folds only audioId's 64 bits into 32.
     * Equal tracks therefore always share a hash, and tracks that differ only in owner collide.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        // Comparing javaClass instead of using "is" means an instance of a subclass never equals a
        // plain Track.
        other == null || javaClass != other.javaClass -> false
        else -> {
            other as Track
            audioId == other.audioId && ownerId == other.ownerId
        }
    }

    override fun toString(): String {
        return "Track(artistTitle=$artistTitle, audioId=$audioId, ownerId=$ownerId, title='$title')"
    }
}
