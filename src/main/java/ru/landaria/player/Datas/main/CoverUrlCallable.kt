/*
 * Runs getCoverUrlSync for AbsAudio.getCoverUrl and turns a null result into an empty string,
 * since RxJava 2 streams can't carry null.
 */
package ru.landaria.player.Datas.main

import java.util.concurrent.Callable

internal class CoverUrlCallable(private val audio: AbsAudio, private val useCache: Boolean): Callable<String> {

  override fun call(): String {
    return getCoverUrlOrEmpty()
  }

  fun getCoverUrlOrEmpty(): String {
    val coverUrl = audio.getCoverUrlSync(useCache)
    return coverUrl ?: ""
  }
}
