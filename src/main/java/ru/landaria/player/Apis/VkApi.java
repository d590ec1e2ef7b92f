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

    public void preloadAll() throws IOException {
        throw new IOException("VK API calls are not available");
    }

    public void preloadWithGroups() throws IOException {
        throw new IOException("VK API calls are not available");
    }
}
