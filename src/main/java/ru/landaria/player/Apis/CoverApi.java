package ru.landaria.player.Apis;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;

/**
 * The cover search server. A search answers {"results": [{"thumb": url, "image": url}, ...]};
 * the dialog shows the thumbs and downloads the image a thumb stands for. The server's address is
 * the "cover_server" setting.
 */
public class CoverApi {
    static final String DEFAULT_SERVER = "http://localhost:8088/";

    /** Thumbnail addresses of the covers found for query. */
    public static String[] searchCovers(String query) throws IOException {
        return search(query, "thumb");
    }

    /**
     * Full-size image addresses for the track: its artist and album, or artist and title. Null
     * when the search fails, so that CoverDownloadTask records the track as searched.
     */
    public static String[] searchCoversByTrack(Audio audio) {
        String album = audio.getAlbum();
        boolean noAlbum = TextUtils.isEmpty(album) || "<unknown>".equals(album);
        try {
            return search(audio.getArtist() + " " + (noAlbum ? audio.getTitle() : album), "image");
        } catch (IOException e) {
            return null;
        }
    }

    /** The full-size image address of a thumbnail that searchCovers returned. */
    public static String loadImage(String thumbUrl) throws IOException {
        try {
            return get(url("image").addQueryParameter("thumb", thumbUrl).build()).getString("image");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String[] search(String query, String field) throws IOException {
        try {
            JSONArray results = get(url("search").addQueryParameter("q", query).build()).getJSONArray("results");
            String[] urls = new String[results.length()];
            for (int i = 0; i < urls.length; i++)
                urls[i] = results.getJSONObject(i).getString(field);
            return urls;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static HttpUrl.Builder url(String path) throws IOException {
        HttpUrl base = HttpUrl.parse(App.getPreferences().getString("cover_server", DEFAULT_SERVER));
        if (base == null)
            throw new IOException("bad cover server address");
        return base.newBuilder().addPathSegment(path);
    }

    private static JSONObject get(HttpUrl url) throws IOException, JSONException {
        try (Response response = VkApi.client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful())
                throw new IOException("cover server answered " + response.code());
            return new JSONObject(response.body().string());
        }
    }
}
