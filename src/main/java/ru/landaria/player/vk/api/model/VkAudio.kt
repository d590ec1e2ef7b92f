/*
 * Represents one VK track as an AbsAudio that the player can use and that can be passed between
 * Android components as a Parcelable. Identity is the pair of ownerId and audioId, which equals,
 * compositeId and getDisplayName all share. The playback URL and the streaming and downloading
 * flags are looked up in VkHelpers storage on each call, so they can change while the object stays
 * the same. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them, so the two have to be changed together.
 */
package ru.landaria.player.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import ru.landaria.player.Datas.main.AbsAudio
import ru.landaria.player.Services.PlayingService
import ru.landaria.player.vk.data.VkAuth
import ru.landaria.player.vk.helpers.VkHelpers

class VkAudio : AbsAudio {

    private val title: String
    val ownerId: Long
    val audioId: Long
    val artistTitle: String?
    val coverUrl: String?
    val trackDuration: Int
    val addedDate: Long
    val audioAlbumId: Int
    val sourceUrl: String?
    val restricted: Boolean
    @kotlin.jvm.Transient
    private var position = -1

    /**
     * Joins owner and track id, for example owner 5 and audio 12 give "5_12", the same format
     * getDisplayName returns.
     */
    val compositeId: String
        get() = "${ownerId}_$audioId"

    /**
     * Reads the signed-in user id from VkAuth on every access, so the result follows the current
     * login.
     */
    val isOwnedByCurrentUser: Boolean
        get() = VkAuth.getInstance().getUserId() == ownerId

    /**
     * Returns the ids of this track as a [VkUrlHolder]
     */
    val urlHolder: VkUrlHolder
        get() = VkUrlHolder(audioId, ownerId)

    /**
     * restricted defaults to true, so isRemote is false unless a caller passes false; position
     * defaults to -1.
     */
    constructor(title: String, ownerId: Long = 0, audioId: Long = 0, artistTitle: String? = null,
                coverUrl: String? = null, trackDuration: Int = 0, addedDate: Long = 0, audioAlbumId: Int = 0,
                sourceUrl: String? = null, restricted: Boolean = true, position: Int = -1) : super() {
        this.title = title
        this.ownerId = ownerId
        this.audioId = audioId
        this.artistTitle = artistTitle
        this.coverUrl = coverUrl
        this.trackDuration = trackDuration
        this.addedDate = addedDate
        this.audioAlbumId = audioAlbumId
        this.sourceUrl = sourceUrl
        this.restricted = restricted
        this.position = position
    }

    /**
     * Reads in the same order writeToParcel writes; restricted comes back true only when the
     * stored byte is 1.
     */
    protected constructor(`in`: Parcel) {
        title = `in`.readString()
        ownerId = `in`.readLong()
        audioId = `in`.readLong()
        artistTitle = `in`.readString()
        coverUrl = `in`.readString()
        trackDuration = `in`.readInt()
        addedDate = `in`.readLong()
        audioAlbumId = `in`.readInt()
        sourceUrl = `in`.readString()
        restricted = `in`.readByte() == 1.toByte()
        position = `in`.readInt()
    }

    override fun getAlbumId(): Long {
        return audioId
    }

    /**
     * getBitrate and setBitrate read and write position, so the value is -1 unless a constructor
     * or setter supplied another.
     */
    override fun getBitrate(): Int {
        return position
    }

    override fun setBitrate(bitrate: Int) {
        this.position = bitrate
    }

    override fun getDuration(): Int {
        return trackDuration
    }

    override fun isLiked(): Boolean {
        return true
    }

    override fun getArtist(): String? {
        return artistTitle
    }

    override fun getAlbum(): String? {
        return null
    }

    override fun getGenre(): String? {
        return null
    }

    /**
     * True when the service is online and storage does not hold this track.
     */
    override fun isDownloading(): Boolean {
        return PlayingService.isOnline() && !isStreaming()
    }

    override fun isStreaming(): Boolean {
        return VkHelpers.getStorage().hasTrack(this)
    }

    override fun getFileName(): String? {
        return null
    }

    override fun getCoverPath(): String? {
        return null
    }

    override fun getUrl(): String? {
        return VkHelpers.getStorage().getTrackUrl(this)
    }

    override fun getTitle(): String {
        return title
    }

    /**
     * Inverse of restricted: an unrestricted track counts as remote.
     */
    override fun isRemote(): Boolean {
        return !restricted
    }

    override fun getDisplayName(): String {
        return "${ownerId}_$audioId"
    }

    /**
     * big is captured when the mapper is created; the Boolean passed to the returned function is
     * ignored, so a big mapper always yields null.
     */
    override fun getCoverUrlMapper(big: Boolean): (Boolean) -> String? {
        // no URL is given for big covers
        return { _ ->
            if (big)
                null
            else
                coverUrl
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeLong(ownerId)
        dest.writeLong(audioId)
        dest.writeString(artistTitle)
        dest.writeString(coverUrl)
        dest.writeInt(trackDuration)
        dest.writeLong(addedDate)
        dest.writeInt(audioAlbumId)
        dest.writeString(sourceUrl)
        dest.writeByte((if (restricted) 1 else 0).toByte())
        dest.writeInt(position)
    }

    /**
     * True whenever coverUrl is non-null and non-empty.
     */
    override fun isHidden(): Boolean {
        return !TextUtils.isEmpty(coverUrl)
    }

    /**
     * Uses only audioId, folding its high 32 bits into the low ones; since equals also requires
     * the same audioId, equal tracks always share a hash.
     */
    override fun hashCode(): Int {
        return (audioId xor (audioId ushr 32)).toInt()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison, so an instance of a subclass is never equal to a VkAudio.
        if (javaClass != other?.javaClass) return false

        other as VkAudio

        if (audioId != other.audioId) return false
        if (ownerId != other.ownerId) return false

        return true
    }

    override fun toString(): String {
        return "Track(artistTitle=$artistTitle, audioId=$audioId, ownerId=$ownerId, title='$title')"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VkAudio> = VkAudioCreator()
    }

    class VkAudioCreator : Parcelable.Creator<VkAudio> {
        override fun createFromParcel(parcel: Parcel): VkAudio = parcel.run { VkAudio(this) }

        override fun newArray(size: Int): Array<VkAudio?> = arrayOfNulls(size)
    }
}
