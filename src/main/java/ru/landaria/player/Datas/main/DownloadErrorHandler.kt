/*
 * Ignores the error itself and has DownloadData reapply its downloaded and downloading state.
 */
package ru.landaria.player.Datas.main

internal class DownloadErrorHandler(private val downloadData: DownloadData) {

  fun handleError(throwable: Throwable) {
    downloadData.applyIsDownloadedAndIsDownloadingToView()
  }
}
