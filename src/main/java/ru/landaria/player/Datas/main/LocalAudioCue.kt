/*
 * Extends a local track with start and end times, marking a slice of one file as a separate track.
 * Both values take part in equality and hashing and are written to the parcel after every
 * LocalAudio field, so reading must run the parent's Parcel constructor first.
 */
package ru.landaria.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

open class LocalAudioCue : LocalAudio {

  override val timeStart: Int
  /**
   * Unlike timeStart, timeEnd can be changed after construction.
   */
  override var timeEnd: Int

  constructor(
      album: String?,
      artist: String?,
      title: String,
      url: String,
      aid: Long,
      genre: String?,
      totalTime: Int,
      bitrate: Int,
      albumYear: Int,
      timeStart: Int,
      timeEnd: Int)
      : super(album, artist, title, url, aid, genre, totalTime, bitrate, albumYear) {
    this.timeStart = timeStart
    this.timeEnd = timeEnd
  }

  /**
   * Returns baseValue, which is 0, where LocalAudio returns 2.
   */
  override fun describeContents(): Int {
    return LocalAudio.baseValue
  }

  /**
   * Two cues are equal only if they share class, title, url, timeStart and timeEnd.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    if (!super.equals(other)) return false

    val audioCue = other as LocalAudioCue?

    return if (timeStart != audioCue!!.timeStart) false else timeEnd == audioCue.timeEnd

  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + timeStart
    result = 31 * result + timeEnd
    return result
  }

  override fun toString(): String {
    return "AudioCue{" +
        "timeStart=" + timeStart +
        ", timeEnd=" + timeEnd +
        "} " + super.toString()
  }

  /**
   * super(parcel) consumes the nine LocalAudio fields, leaving the two times next in the parcel.
   */
  protected constructor(parcel: Parcel) : super(parcel) {
    timeStart = parcel.readInt()
    timeEnd = parcel.readInt()
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(timeStart)
    dest.writeInt(timeEnd)
  }

  companion object {
    private const val serialVersionUID = 2L

    @JvmField
    val CREATOR: Parcelable.Creator<LocalAudioCue> = object : Parcelable.Creator<LocalAudioCue> {
      override fun createFromParcel(source: Parcel): LocalAudioCue {
        return LocalAudioCue(source)
      }

      override fun newArray(size: Int): Array<LocalAudioCue?> {
        return arrayOfNulls(size)
      }
    }
  }
}
