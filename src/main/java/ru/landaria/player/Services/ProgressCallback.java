package ru.landaria.player.Services;

/**
 * DownloadingService's listener: a download's state change or removal at a queue index, and its
 * byte progress.
 */
public interface ProgressCallback {
    void onRemoved(int index);

    void onProgress(long length, long total, int bitrate, int sampleRate);

    void onStateChanged(int state, int index);
}
