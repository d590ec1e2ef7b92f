package ru.landaria.player.Apis;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Client of the VK API, one per process. The start path only preloads the signed-in user's data
 * in the background, which ignores failures; the VK calls themselves are not written yet.
 */
public class VkApi {
    private static final VkApi instance = new VkApi();
    /** The app's shared HTTP client; cover searches and downloads go through it too. */
    public static final OkHttpClient client = new OkHttpClient();

    public static VkApi getInstance() {
        return instance;
    }

    /** kbit/s from the size and the length: 3,000,000 bytes over 100 s give 240; no length gives 0. */
    public static int estimateBitrate(int seconds, long bytes) {
        return seconds <= 0 ? 0 : (int) (bytes * 8 / 1000 / seconds);
    }

    public void preloadAll() throws IOException {
        throw new IOException("VK API calls are not available");
    }

    public void preloadWithGroups() throws IOException {
        throw new IOException("VK API calls are not available");
    }
}
