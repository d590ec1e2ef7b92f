package ru.landaria.player.Datas.main

import android.os.Parcelable

import io.reactivex.Observable
import ru.landaria.player.Datas.AudioBase
import ru.landaria.player.Helpers.AudioHelper
import ru.landaria.player.Utils.ImageUtils

/**
 * Base for tracks. Being Parcelable, each subclass must keep writeToParcel and its reading
 * constructor in the same field order.
 */
abstract class AbsAudio: Parcelable, AudioBase {

    /**
     * @return название трэка
     */
    override abstract val title: String?

    /**
     * @return имя исполнителя
     */
    override abstract val artist: String?

    /**
     * @return название альбома
     */
    override abstract val album: String?

    /**
     * @return год альбома
     */
    open val year: Int
        get() = 0

    /**
     * @return продолжительность трэка
     */
    abstract val duration: Int

    abstract val albumId: Long

    abstract val genre: String?

    abstract var bitrate: Int

    abstract val isDownloading: Boolean

    /**
     * @return локальный или удаленный трек
     */
    open val isRemote: Boolean
        get() = false

    abstract val isStreaming: Boolean

    /**
     * @return обложка трека; пустая строка, если её нет
     */
    fun getCoverUrl(useCache: Boolean = true): Observable<String> = Observable.fromCallable(CoverUrlCallable(this, useCache))

    /**
     * Supplies the mapper that getCoverUrlSync hands to ImageUtils.getSuitableImagePath together
     * with the track's flags.
     */
    protected abstract fun coverUrlMapper(useCache: Boolean): (Boolean) -> String

    /**
     * @return путь к обложке
     */
    abstract val coverPath: String

    abstract val fileName: String

    /**
     * получить коверку
     *
     * @return путь к картинке
     */
    fun getCoverUrlSync(useCache: Boolean = true) =
            ImageUtils.getSuitableImagePath(AudioHelper.getFlags(this), coverUrlMapper(useCache))

    /**
     * @return в случае, если это локальный дорожка - полный путь к файлу, иначе - url
     */
    abstract val url: String


    /**
     * 0 for whole-file tracks; cue subclasses override both bounds.
     */
    override open val timeStart: Int
        get() = 0

    override open val timeEnd: Int
        get() = 0

    /**
     * Throws unless a subclass overrides it.
     */
    override val displayName: String
        get() = throw UnsupportedOperationException()

    override open val isHidden: Boolean
        get() = false

    /**
     * @return true, если трек в любимых
     */
    abstract val isLiked: Boolean

    /**
     * Shows only artist and title; a null value prints as "null".
     */
    override fun toString(): String {
        return "AbsAudio() {$artist - $title}"
    }
}
