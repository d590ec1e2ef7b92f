package ru.landaria.player.Apis;

import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * VK's browser sign-in: the page to open, and the parameters of the blank.html address it ends
 * on (access_token, user_id, secret after '#').
 */
public class VkAuthHelper {
    static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

    public static String getAuthUrl() {
        String server;
        try {
            server = VkApi.server().toString();
        } catch (IOException e) {
            server = VkApi.DEFAULT_SERVER;
        }
        return server + "authorize?display=mobile&response_type=token&scope=audio,offline&redirect_uri=" + Uri.encode(REDIRECT_URL);
    }

    public static Map<String, String> parseAuthFragment(String url) {
        Map<String, String> params = new HashMap<>();
        String fragment = Uri.parse(url).getFragment();
        if (fragment != null)
            for (String pair : fragment.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
            }
        return params;
    }
}
