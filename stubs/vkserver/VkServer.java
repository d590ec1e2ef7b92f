// Stand-in for the VK API server (the app's "vk_api_server" setting, read by Apis.VkApi), which
// can't be had: a small HTTP server on this machine holding users, friends, groups, tracks,
// albums, wall posts and lyrics in memory, loaded from a JSON data file (see load). POST
// /method/NAME runs an API method for the user the access_token was given to and answers
// {"response": ...} or {"error": {"error_code", "error_msg"}}; POST /token signs in with a login
// and password; GET /authorize shows a sign-in form whose POST redirects to the app's blank.html
// address with the token.
package vkserver;

import com.sun.net.httpserver.HttpExchange;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VkServer extends LocalServer {
    /** Each list holds VK's JSON objects as the API gives them, plus the server's own keys. */
    private final List<JSONObject> users = new ArrayList<>(), groups = new ArrayList<>(),
            audios = new ArrayList<>(), albums = new ArrayList<>(), lyrics = new ArrayList<>(), wall = new ArrayList<>();
    private final Map<String, Long> tokens = new HashMap<>();

    /** Listens on a free port of the loopback address. */
    public VkServer() throws IOException {
        start();
    }

    /**
     * Loads {"users": [{id, first_name, last_name, photo_medium, status, bdate, sex, login,
     * password, code (a second-step code, optional), phone_mask, friends: [ids], groups: [ids]}],
     * "groups": [{id, name, screen_name, status, photo_200}], "audios": [{id, owner_id (groups
     * negative), artist, title, duration, url, album_id, lyrics_id, genre_id, plays}], "albums":
     * [{id, owner_id, title}], "lyrics": [{lyrics_id, text}], "wall": [{owner_id, id, audio:
     * "ownerId_audioId" (optional), copy_history: [{owner_id, id}] (a repost, optional), is_pinned}]}.
     * Lists add to what is held.
     */
    public synchronized void load(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        addAll(data.optJSONArray("users"), users);
        addAll(data.optJSONArray("groups"), groups);
        addAll(data.optJSONArray("audios"), audios);
        addAll(data.optJSONArray("albums"), albums);
        addAll(data.optJSONArray("lyrics"), lyrics);
        addAll(data.optJSONArray("wall"), wall);
    }

    /** A token for the user, as a sign-in would give. */
    public synchronized String signIn(long userId) {
        String token = "token" + userId + "_" + tokens.size();
        tokens.put(token, userId);
        return token;
    }

    /** The tracks the owner holds now, in their order. */
    public synchronized List<JSONObject> getAudios(long ownerId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : audios)
            if (a.optLong("owner_id") == ownerId) list.add(a);
        return list;
    }

    /** The owner's albums now, in their order. */
    public synchronized List<JSONObject> getAlbums(long ownerId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : albums)
            if (a.getLong("owner_id") == ownerId) list.add(a);
        return list;
    }

    private static void addAll(JSONArray from, List<JSONObject> to) throws JSONException {
        for (int i = 0; from != null && i < from.length(); i++)
            to.add(from.getJSONObject(i));
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> args = parse(exchange.getRequestURI().getRawQuery());
        args.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        try {
            if (path.startsWith("/method/")) {
                Long userId = tokens.get(args.get("access_token"));
                JSONObject answer = new JSONObject();
                if (userId == null)
                    answer.put("error", new JSONObject().put("error_code", 5).put("error_msg", "User authorization failed"));
                else {
                    Object response = method(path.substring(8), args, userId);
                    if (response == null)
                        answer.put("error", new JSONObject().put("error_code", 15).put("error_msg", "Access denied"));
                    else
                        answer.put("response", response);
                }
                send(exchange, 200, "application/json", answer.toString());
            } else if (path.equals("/token")) {
                send(exchange, 200, "application/json", token(args).toString());
            } else if (path.equals("/authorize")) {
                JSONObject token = "POST".equals(exchange.getRequestMethod()) ? token(args) : null;
                if (token != null && !token.has("error")) {
                    exchange.getResponseHeaders().add("Location", "https://oauth.vk.com/blank.html#access_token="
                            + token.getString("access_token") + "&user_id=" + token.getLong("user_id") + "&secret=" + token.getString("secret"));
                    send(exchange, 302, "text/html", "");
                } else
                    send(exchange, 200, "text/html", "<html><body><form method=\"post\"><p>"
                            + (token == null ? "" : token.optString("error_description")) + "</p>"
                            + "<input name=\"username\"/><input name=\"password\" type=\"password\"/><input name=\"code\"/>"
                            + "<input type=\"submit\"/></form></body></html>");
            } else
                send(exchange, 404, "text/plain", "");
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** A password sign-in: the token, or VK's error answer. */
    private JSONObject token(Map<String, String> args) throws JSONException {
        for (JSONObject user : users) {
            if (!user.optString("login").equals(args.get("username")) || !user.optString("password").equals(args.get("password")))
                continue;
            String code = user.optString("code", null);
            if (code != null && !code.equals(args.get("code"))) {
                if (args.containsKey("code"))
                    return new JSONObject().put("error", "invalid_request").put("error_description", "Wrong code");
                boolean sms = user.has("phone_mask");
                return new JSONObject().put("error", "need_validation").put("validation_type", sms ? "2fa_sms" : "2fa_app")
                        .put("phone_mask", user.optString("phone_mask")).put("redirect_uri", getBaseUrl() + "authorize")
                        .put("error_description", "use app code");
            }
            long id = user.getLong("id");
            return new JSONObject().put("access_token", signIn(id)).put("user_id", id).put("secret", "secret" + id);
        }
        return new JSONObject().put("error", "invalid_client").put("error_description", "Username or password is incorrect");
    }

    /** The method's response, or null when the user may not do it. */
    private Object method(String name, Map<String, String> args, long me) throws JSONException {
        long owner = args.containsKey("owner_id") ? Long.parseLong(args.get("owner_id")) : me;
        int count = args.containsKey("count") ? Integer.parseInt(args.get("count")) : 100;
        switch (name) {
            case "audio.get": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject a : getAudios(owner))
                    if (!args.containsKey("album_id") || a.optLong("album_id") == Long.parseLong(args.get("album_id")))
                        found.add(a);
                return list(found, count);
            }
            case "audio.getById": {
                List<JSONObject> found = new ArrayList<>();
                for (String key : args.get("audios").split(",")) {
                    JSONObject a = find(key);
                    if (a != null) found.add(a);
                }
                return list(found, count);
            }
            case "audio.search": {
                List<JSONObject> found = new ArrayList<>();
                String[] words = args.get("q").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ");
                for (JSONObject a : audios)
                    if (matches(a.optString("artist") + " " + a.optString("title"), words)
                            && (!"1".equals(args.get("lyrics")) || a.optLong("lyrics_id") != 0)
                            && !found.contains(a))
                        found.add(a);
                return list(found, count);
            }
            case "audio.getPopular": {
                List<JSONObject> found = new ArrayList<>();
                int genre = Integer.parseInt(args.getOrDefault("genre_id", "0"));
                for (JSONObject a : audios)
                    if (genre == 0 || a.optInt("genre_id") == genre) found.add(a);
                found.sort(Comparator.comparingLong((JSONObject a) -> -a.optLong("plays")));
                return list(found, count).getJSONArray("items");
            }
            case "audio.getRecommendations": {
                // other owners' tracks by the artists the user holds
                long userId = Long.parseLong(args.getOrDefault("user_id", String.valueOf(me)));
                Set<String> artists = new HashSet<>();
                for (JSONObject a : getAudios(userId))
                    artists.add(a.optString("artist").toLowerCase(Locale.ROOT));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject a : audios)
                    if (a.optLong("owner_id") != userId && artists.contains(a.optString("artist").toLowerCase(Locale.ROOT)))
                        found.add(a);
                return list(found, count);
            }
            case "audio.getLyrics":
                for (JSONObject l : lyrics)
                    if (l.getLong("lyrics_id") == Long.parseLong(args.get("lyrics_id"))) return l;
                return null;
            case "audio.getAlbums": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject a : albums)
                    if (a.getLong("owner_id") == owner) found.add(a);
                return list(found, count);
            }
            case "audio.add": {
                JSONObject a = find(args.get("owner_id") + "_" + args.get("audio_id"));
                if (a == null) return null;
                long id = 1;
                for (JSONObject b : audios)
                    id = Math.max(id, b.getLong("id") + 1);
                JSONObject copy = new JSONObject(a.toString()).put("id", id).put("owner_id", me);
                copy.remove("album_id");
                if (args.containsKey("album_id")) copy.put("album_id", Long.parseLong(args.get("album_id")));
                audios.add(0, copy);
                return id;
            }
            case "audio.delete": {
                JSONObject a = find(owner + "_" + args.get("audio_id"));
                if (a == null || owner != me) return null;
                audios.remove(a);
                return 1;
            }
            case "audio.reorder": {
                // the track goes before "before", or after "after" when "before" is -1 or absent
                JSONObject a = find(me + "_" + args.get("audio_id"));
                JSONObject before = find(me + "_" + args.get("before")), after = find(me + "_" + args.get("after"));
                if (a == null || (before == null && after == null)) return null;
                audios.remove(a);
                audios.add(before != null ? audios.indexOf(before) : audios.indexOf(after) + 1, a);
                return 1;
            }
            case "audio.moveToAlbum": {
                long album = Long.parseLong(args.get("album_id"));
                if (album != 0 && owned(albums, me, album) == null) return null;
                for (String id : args.get("audio_ids").split(",")) {
                    JSONObject a = find(me + "_" + id.trim());
                    if (a != null) a.put("album_id", album);
                }
                return 1;
            }
            case "audio.addAlbum": {
                long id = 1;
                for (JSONObject a : albums)
                    id = Math.max(id, a.getLong("id") + 1);
                albums.add(0, new JSONObject().put("id", id).put("owner_id", me).put("title", args.get("title")));
                return new JSONObject().put("album_id", id);
            }
            case "audio.editAlbum": {
                JSONObject album = owned(albums, me, Long.parseLong(args.get("album_id")));
                if (album == null) return null;
                album.put("title", args.get("title"));
                return 1;
            }
            case "audio.deleteAlbum": {
                long id = Long.parseLong(args.get("album_id"));
                JSONObject album = owned(albums, me, id);
                if (album == null) return null;
                albums.remove(album);
                for (JSONObject a : getAudios(me))
                    if (a.optLong("album_id") == id) a.remove("album_id");
                return 1;
            }
            case "wall.get": {
                // each post as held, with its track as an attachment
                List<JSONObject> posts = new ArrayList<>();
                for (JSONObject post : wall) {
                    JSONObject a = find(post.optString("audio"));
                    if (post.getLong("owner_id") == owner)
                        posts.add(a == null ? post : new JSONObject(post.toString())
                                .put("attachments", new JSONArray().put(new JSONObject().put("type", "audio").put("audio", a))));
                }
                return list(posts, count);
            }
            case "wall.repost": {
                // object is "wall{ownerId}_{postId}"; the copy goes on the user's wall
                String[] key = args.get("object").substring(4).split("_");
                JSONObject source = owned(wall, Long.parseLong(key[0]), Long.parseLong(key[1]));
                if (source == null) return null;
                long id = 1;
                for (JSONObject post : wall)
                    if (post.getLong("owner_id") == me) id = Math.max(id, post.optLong("id") + 1);
                wall.add(new JSONObject().put("owner_id", me).put("id", id).put("copy_history",
                        new JSONArray().put(new JSONObject().put("owner_id", source.getLong("owner_id")).put("id", source.getLong("id")))));
                return new JSONObject().put("success", 1).put("post_id", id);
            }
            case "wall.pin": {
                JSONObject pinned = owned(wall, owner, Long.parseLong(args.get("post_id")));
                if (pinned == null || owner != me) return null;
                for (JSONObject post : wall)
                    if (post.getLong("owner_id") == me) post.put("is_pinned", post == pinned ? 1 : 0);
                return 1;
            }
            case "friends.get": {
                JSONArray ids = user(Long.parseLong(args.getOrDefault("user_id", String.valueOf(me)))).optJSONArray("friends");
                List<JSONObject> found = new ArrayList<>();
                for (int i = 0; ids != null && i < ids.length(); i++)
                    found.add(user(ids.getLong(i)));
                return list(found, count);
            }
            case "groups.get": {
                JSONArray ids = user(Long.parseLong(args.getOrDefault("user_id", String.valueOf(me)))).optJSONArray("groups");
                List<JSONObject> found = new ArrayList<>();
                for (int i = 0; ids != null && i < ids.length(); i++)
                    for (JSONObject g : groups)
                        if (g.getLong("id") == ids.getLong(i)) found.add(g);
                return list(found, count);
            }
            case "groups.join": {
                JSONObject g = group(args.get("group_id"));
                if (g == null) return null;
                JSONObject user = user(me);
                if (!user.has("groups")) user.put("groups", new JSONArray());
                user.getJSONArray("groups").put(g.getLong("id"));
                return 1;
            }
            case "groups.isMember": {
                JSONObject g = group(args.get("group_id"));
                JSONArray ids = user(me).optJSONArray("groups");
                for (int i = 0; g != null && ids != null && i < ids.length(); i++)
                    if (ids.getLong(i) == g.getLong("id")) return 1;
                return 0;
            }
            case "users.get": {
                JSONArray found = new JSONArray();
                for (String key : args.getOrDefault("user_ids", String.valueOf(me)).split(","))
                    for (JSONObject u : users)
                        if (key.equals(String.valueOf(u.getLong("id"))) || key.equals(u.optString("screen_name")))
                            found.put(u);
                return found;
            }
            default:
                return null;
        }
    }

    private JSONObject find(String ownerAndId) {
        for (JSONObject a : audios)
            if (ownerAndId.equals(a.optLong("owner_id") + "_" + a.optLong("id"))) return a;
        return null;
    }

    /** The group with the screen name or id key. */
    private JSONObject group(String key) throws JSONException {
        for (JSONObject g : groups)
            if (key.equals(g.optString("screen_name")) || key.equals(String.valueOf(g.getLong("id")))) return g;
        return null;
    }

    /** The album or wall post of the owner with the id. */
    private static JSONObject owned(List<JSONObject> from, long owner, long id) throws JSONException {
        for (JSONObject a : from)
            if (a.getLong("owner_id") == owner && a.optLong("id") == id) return a;
        return null;
    }

    private JSONObject user(long id) throws JSONException {
        for (JSONObject u : users)
            if (u.getLong("id") == id) return u;
        return new JSONObject();
    }

    private static JSONObject list(List<JSONObject> found, int count) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < found.size() && i < count; i++)
            items.put(found.get(i));
        return new JSONObject().put("count", found.size()).put("items", items);
    }

    private static boolean matches(String text, String[] words) {
        text = text.toLowerCase(Locale.ROOT);
        for (String word : words)
            if (!text.contains(word)) return false;
        return true;
    }
}
