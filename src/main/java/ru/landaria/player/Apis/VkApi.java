package ru.landaria.player.Apis;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Datas.vk.Group;
import ru.landaria.player.Datas.vk.TokenNative;
import ru.landaria.player.Datas.vk.User;
import ru.landaria.player.Datas.vk.UserCredentialsData;
import ru.landaria.player.Datas.vk.VkAccount;

/**
 * Client of the VK API, one per process. Calls go to {server}method/NAME as a form POST signed
 * with the account's secret and answer {"response": ...} or {"error": {"error_code", "error_msg"}};
 * sign-in goes to {server}token. The server's address is the "vk_api_server" setting.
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

    static final String DEFAULT_SERVER = "https://api.vk.com/";
    /** The app's own VK group, which JoinLandariaVkDialog offers to join. */
    static final String APP_GROUP = "landaria";
    /** The contest's post on the app group's wall, which ContestActivity reposts. */
    static final String CONTEST_POST = "wall-65991250_17356";
    private static final String API_VERSION = "5.50";
    private static final int ERROR_AUTH = 5;
    private static final int ERROR_CAPTCHA = 14;

    private final List<ApiCallback> listeners = new CopyOnWriteArrayList<>();
    private long queueId;

    public void addListener(ApiCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(ApiCallback listener) {
        listeners.remove(listener);
    }

    static HttpUrl server() throws IOException {
        HttpUrl base = HttpUrl.parse(App.getPreferences().getString("vk_api_server", DEFAULT_SERVER));
        if (base == null)
            throw new IOException("bad VK server address");
        return base;
    }

    /** Signs in with a login and password; code is the validation code of a second attempt, or null. */
    public TokenNative loginNative(String login, String password, String code) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder().add("grant_type", "password")
                .add("username", login).add("password", password).add("2fa_supported", "1");
        if (code != null)
            form.add("code", code);
        Request.Builder builder = new Request.Builder().url(server().newBuilder().addPathSegment("token").build()).post(form.build());
        TokenNative.applyHeaders(builder);
        JSONObject o;
        try (Response response = client.newCall(builder.build()).execute()) {
            o = new JSONObject(response.body().string());
        }
        if (!o.has("error"))
            return TokenNative.fromJson(o);
        if ("need_validation".equals(o.getString("error"))) {
            ValidationErrorData data = new ValidationErrorData(o.optString("validation_type"),
                    o.optString("phone_mask"), o.optString("redirect_uri"), o.optString("error_description"));
            for (ApiCallback listener : listeners)
                listener.onValidationError(data);
            return null;
        }
        throw new IOException(o.optString("error_description", o.getString("error")));
    }

    /** Runs a method for the signed-in account and gives its "response". */
    Object call(Params params) throws IOException, JSONException {
        VkAccount account = VkAccount.getInstance();
        params.add("v", API_VERSION).add("access_token", account.accessToken);
        if (account.secret != null)
            params.add("sig", TokenNative.signMethodCall(account.secret, params));
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> arg : params.getArgs().entrySet())
            form.add(arg.getKey(), arg.getValue());
        Request.Builder builder = new Request.Builder().post(form.build())
                .url(server().newBuilder().addPathSegment("method").addPathSegment(params.getMethodName()).build());
        TokenNative.applyHeaders(builder);
        JSONObject o;
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful())
                throw new IOException("VK server answered " + response.code());
            o = new JSONObject(response.body().string());
        }
        JSONObject error = o.optJSONObject("error");
        if (error != null) {
            int code = error.optInt("error_code");
            for (ApiCallback listener : listeners) {
                if (code == ERROR_CAPTCHA)
                    listener.onResult(++queueId, params.getMethodName(), params);
                else if (code == ERROR_AUTH)
                    listener.onFinished();
            }
            throw new IOException(error.optString("error_msg"));
        }
        return o.get("response");
    }

    /** The "items" of a list answer; a plain array is taken as the items themselves. */
    private static JSONArray items(Object response) throws JSONException {
        return response instanceof JSONArray ? (JSONArray) response : ((JSONObject) response).getJSONArray("items");
    }

    private static ArrayList<Audio> audios(JSONArray array) throws JSONException {
        ArrayList<Audio> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++)
            list.add(AudioVk.fromJson(array.getJSONObject(i)));
        return list;
    }

    /** A user's (or with isGroup a group's) tracks, those of one album when albumId is set. */
    public ArrayList<Audio> getAudios(Long ownerId, Long albumId, int count, boolean isGroup) throws IOException, JSONException {
        return audios(items(call(new Params("audio.get").add("owner_id", isGroup ? -ownerId : ownerId)
                .add("album_id", albumId).add("count", count))));
    }

    /** ids is "ownerId_audioId" pairs joined by commas. */
    public ArrayList<Audio> getAudiosById(String ids) throws IOException, JSONException {
        return audios(items(call(new Params("audio.getById").add("audios", ids))));
    }

    /** The tracks attached to the posts on a user's or group's wall. */
    public ArrayList<Audio> getWallAudios(long ownerId, boolean isGroup) throws IOException, JSONException {
        JSONArray posts = items(call(new Params("wall.get").add("owner_id", isGroup ? -ownerId : ownerId).add("count", 100)));
        ArrayList<Audio> list = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            JSONArray attachments = posts.getJSONObject(i).optJSONArray("attachments");
            for (int j = 0; attachments != null && j < attachments.length(); j++)
                if ("audio".equals(attachments.getJSONObject(j).optString("type")))
                    list.add(AudioVk.fromJson(attachments.getJSONObject(j).getJSONObject("audio")));
        }
        return list;
    }

    public ArrayList<Audio> getPopularAudios(int genreId, int count) throws IOException, JSONException {
        return audios(items(call(new Params("audio.getPopular").add("genre_id", genreId).add("count", count))));
    }

    public ArrayList<Audio> searchAudio(String query) throws IOException, JSONException {
        return audios(items(call(new Params("audio.search").add("q", query).add("count", 300))));
    }

    public ArrayList<Audio> getRecommendations(int count, long userId) throws IOException, JSONException {
        return audios(items(call(new Params("audio.getRecommendations").add("user_id", userId).add("count", count))));
    }

    public ArrayList getFriends(long userId) throws IOException, JSONException {
        JSONArray array = items(call(new Params("friends.get").add("user_id", userId).add("fields", "photo_medium,status")));
        ArrayList<User> users = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++)
            users.add(User.fromJson(array.getJSONObject(i)));
        return users;
    }

    public ArrayList getGroups(long userId, int count) throws IOException, JSONException {
        JSONArray array = items(call(new Params("groups.get").add("user_id", userId).add("extended", 1).add("count", count)));
        ArrayList<Group> groups = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Group group = new Group();
            group.gid = o.getLong("id");
            group.name = unescapeHtml(o.getString("name"));
            group.status = o.optString("status");
            group.photo_big = o.optString("photo_200");
            groups.add(group);
        }
        return groups;
    }

    /** A user's (or with isGroup a group's) albums. */
    public ArrayList getAudioAlbums(long ownerId, int count, boolean isGroup) throws IOException, JSONException {
        return AudioAlbum.fromJsonArray(items(call(new Params("audio.getAlbums").add("owner_id", isGroup ? -ownerId : ownerId)
                .add("count", count))));
    }

    /** The signed-in user's name, birthday and gender. */
    public UserCredentialsData getUserProfile() throws IOException, JSONException {
        JSONObject o = ((JSONArray) call(new Params("users.get").add("fields", "bdate,sex"))).getJSONObject(0);
        // VK's sex: 1 female, 2 male, 0 not given
        int sex = o.optInt("sex");
        return new UserCredentialsData(unescapeHtml(o.getString("first_name")), unescapeHtml(o.getString("last_name")),
                o.optString("bdate", null), sex == 2 ? UserCredentialsData.Gender.MALE
                : sex == 1 ? UserCredentialsData.Gender.FEMALE : UserCredentialsData.Gender.OTHER, UserCredentialsData.Occupation.OTHER);
    }

    /** Makes an album of the signed-in user's; gives its id. */
    public Long addAlbum(String title) throws IOException, JSONException {
        return ((JSONObject) call(new Params("audio.addAlbum").add("title", title))).getLong("album_id");
    }

    /** Lyrics of the tracks found for query, by track, in the order found; empty when none has any. */
    public Map<Audio, String> searchLyrics(String query) throws IOException, JSONException {
        Map<Audio, String> map = new LinkedHashMap<>();
        JSONArray found = items(call(new Params("audio.search").add("q", query).add("lyrics", 1).add("count", 10)));
        for (int i = 0; i < found.length(); i++) {
            long lyricsId = found.getJSONObject(i).optLong("lyrics_id");
            if (lyricsId != 0)
                map.put(AudioVk.fromJson(found.getJSONObject(i)),
                        ((JSONObject) call(new Params("audio.getLyrics").add("lyrics_id", lyricsId))).getString("text"));
        }
        return map;
    }

    /** Moves the signed-in user's track audioId between before and after (-1: no neighbour there). */
    public Boolean reorderAudio(Long before, Long after, Long audioId) throws IOException, JSONException {
        return ok(call(new Params("audio.reorder").add("audio_id", audioId).add("before", before).add("after", after)));
    }

    public void joinGroup() throws IOException, JSONException {
        call(new Params("groups.join").add("group_id", APP_GROUP));
    }

    public boolean isGroupMember() throws IOException, JSONException {
        return ok(call(new Params("groups.isMember").add("group_id", APP_GROUP)));
    }

    /** The id of the user's repost of the contest post (with pinnedOnly, only if it is pinned); 0 when none. */
    public int findContestPost(long userId, boolean pinnedOnly) throws IOException, JSONException {
        JSONArray posts = items(call(new Params("wall.get").add("owner_id", userId).add("count", 100)));
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            JSONArray sources = post.optJSONArray("copy_history");
            for (int j = 0; sources != null && j < sources.length(); j++) {
                JSONObject source = sources.getJSONObject(j);
                if (CONTEST_POST.equals("wall" + source.getLong("owner_id") + "_" + source.getLong("id"))
                        && (!pinnedOnly || post.optInt("is_pinned") == 1))
                    return post.getInt("id");
            }
        }
        return 0;
    }

    /** Reposts object ("wall{ownerId}_{postId}") to the signed-in user's wall; gives the new post's id, 0 when it failed. */
    public int repost(String object) throws IOException, JSONException {
        JSONObject o = (JSONObject) call(new Params("wall.repost").add("object", object));
        return o.optInt("success") == 1 ? o.getInt("post_id") : 0;
    }

    /** Pins the post to the top of the owner's wall; gives 1 when it is pinned. */
    public int pinPost(int postId, long ownerId) throws IOException, JSONException {
        return ((Number) call(new Params("wall.pin").add("post_id", postId).add("owner_id", ownerId))).intValue();
    }

    public Boolean editAlbum(String title, long albumId) throws IOException, JSONException {
        return ok(call(new Params("audio.editAlbum").add("album_id", albumId).add("title", title)));
    }

    public Boolean deleteAlbum(Long albumId) throws IOException, JSONException {
        return ok(call(new Params("audio.deleteAlbum").add("album_id", albumId)));
    }

    public boolean deleteAudio(long audioId, long ownerId) throws IOException, JSONException {
        return ok(call(new Params("audio.delete").add("audio_id", audioId).add("owner_id", ownerId)));
    }

    /** Adds another owner's track to the signed-in user's; gives the new track's id. */
    public long addAudio(Long audioId, Long ownerId) throws IOException, JSONException {
        return ((Number) call(new Params("audio.add").add("audio_id", audioId).add("owner_id", ownerId))).longValue();
    }

    /** audioIds: the signed-in user's track ids joined by commas. */
    public void moveToAlbum(long albumId, String audioIds) throws IOException, JSONException {
        call(new Params("audio.moveToAlbum").add("album_id", albumId).add("audio_ids", audioIds));
    }

    /** Adds another owner's track to the signed-in user's tracks, in the album albumId. */
    public void addAudioToAlbum(long audioId, long ownerId, long albumId) throws IOException, JSONException {
        call(new Params("audio.add").add("audio_id", audioId).add("owner_id", ownerId).add("album_id", albumId));
    }

    private static boolean ok(Object response) {
        return response instanceof Number && ((Number) response).intValue() == 1;
    }

    /** Names and titles come HTML-escaped ("Rock &amp; Roll"). */
    public static String unescapeHtml(String text) {
        return text == null ? null : Html.fromHtml(text).toString();
    }

    public static String decodeText(String text) {
        return unescapeHtml(text);
    }

    /** The size the server gives for url, 0 when it gives none or can't be reached. */
    public static long getContentLength(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
            String length = response.header("Content-Length");
            return length == null ? 0 : Long.parseLong(length);
        } catch (IOException | IllegalArgumentException e) {
            return 0;
        }
    }
}
