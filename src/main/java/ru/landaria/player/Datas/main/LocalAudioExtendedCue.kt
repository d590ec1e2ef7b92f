/*
 * Adds a track number and a modification time to a cue, both written to the parcel after all cue
 * fields. Neither value takes part in equals or hashCode, which come from LocalAudioCue.
 */
package ru.landaria.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

class LocalAudioExtendedCue : LocalAudioCue {
  val trackNumber: Int
  val lastModifTime: Int

  /**
   * Parameter order differs from the parent: albumYear comes last, after trackNumber and
   * lastModifTime, not before timeStart.
   */
  constructor(
      album: String?,
      artist: String?,
      title: String,
      url: String,
      aid: Long,
      genre: String?,
      totalTime: Int,
      bitrate: Int,
      timeStart: Int,
      timeEnd: Int,
      trackNumber: Int,
      lastModifTime: Int,
      albumYear: Int) : super(album, artist, title, url, aid, genre, totalTime, bitrate, albumYear, timeStart, timeEnd) {
    this.trackNumber = trackNumber
    this.lastModifTime = lastModifTime
  }

  /**
   * Reads the two extra ints only after the cue constructor has read its eleven fields.
   */
  constructor(inn: Parcel) : super(inn) {
    trackNumber = inn.readInt()
    lastModifTime = inn.readInt()
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(trackNumber)
    dest.writeInt(lastModifTime)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<LocalAudioCue> = object : Parcelable.Creator<LocalAudioCue> {
      override fun createFromParcel(source: Parcel): LocalAudioExtendedCue {
        return LocalAudioExtendedCue(source)
      }

      override fun newArray(size: Int): Array<LocalAudioExtendedCue?> {
        return arrayOfNulls<LocalAudioExtendedCue>(size)
      }
    }
  }
}
