/*
 * Stores the url from received UrlData as DownloadData's lyrics id, then loads lyrics.
 */
package ru.landaria.player.Datas.main

internal class DownloadUrlHandler(private val downloadData: DownloadData) {

  fun handleUrlData(urlData: UrlData<*>) {
    downloadData.setLyricsId(urlData.getUrl())
    downloadData.loadLyrics()
  }
}
