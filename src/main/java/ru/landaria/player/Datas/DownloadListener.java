/*
 * Callback for download progress in bytes and for state changes that carry their DownloadData.
 */
package ru.landaria.player.Datas;

public interface DownloadListener{
    void onProgress(long downloadedBytes, long totalBytes);

    void onStateChanged(int state, DownloadData downloadData);
}
