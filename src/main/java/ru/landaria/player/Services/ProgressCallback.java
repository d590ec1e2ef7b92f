package ru.landaria.player.Services;

/**
 * Seek and buffer positions are in seconds; buffering is also given as a percentage.
 */
public interface ProgressCallback {
    void onSeek(int seconds);

    void onProgress(long length, long total, int bitrate, int sampleRate);

    void onBufferUpdate(int seconds, int percents);
}
