// Stand-in for the cover search server (the app's "cover_server" setting, read by Apis.CoverApi),
// which can't be had: a small HTTP server on this machine that answers searches from the pictures
// it holds. GET /search?q=words lists, as {"results": [{"thumb": url, "image": url}]}, each picture
// whose name holds every word; GET /image?thumb=url gives {"image": url} for a listed thumb;
// /thumb/NAME and /full/NAME serve the picture's bytes.
package coverserver;

import com.sun.net.httpserver.HttpExchange;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CoverServer extends LocalServer {
    private final Map<String, byte[]> pictures = new TreeMap<>();

    /** Listens on a free port of the loopback address. */
    public CoverServer() throws IOException {
        start();
    }

    /** name is the picture's file name, e.g. "Artist - Album.jpg"; searches match its words. */
    public void addPicture(String name, byte[] bytes) {
        pictures.put(name, bytes);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        try {
            Map<String, String> query = parse(uri.getRawQuery());
            if (path.equals("/search")) {
                JSONArray results = new JSONArray();
                String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
                for (String name : pictures.keySet())
                    if (matches(name.toLowerCase(Locale.ROOT), words))
                        results.put(new JSONObject().put("thumb", address("thumb", name))
                                .put("image", address("full", name)));
                send(exchange, 200, null, new JSONObject().put("results", results).toString().getBytes("UTF-8"));
            } else if (path.equals("/image")) {
                String thumb = query.getOrDefault("thumb", "");
                String prefix = getBaseUrl() + "thumb/";
                String name = thumb.startsWith(prefix) ? URLDecoder.decode(thumb.substring(prefix.length()), "UTF-8") : null;
                if (name == null || !pictures.containsKey(name))
                    send(exchange, 404, null, new byte[0]);
                else
                    send(exchange, 200, null, new JSONObject().put("image", address("full", name)).toString().getBytes("UTF-8"));
            } else if (path.startsWith("/thumb/") || path.startsWith("/full/")) {
                byte[] bytes = pictures.get(path.substring(path.indexOf('/', 1) + 1));
                send(exchange, bytes == null ? 404 : 200, null, bytes == null ? new byte[0] : bytes);
            } else
                send(exchange, 404, null, new byte[0]);
        } catch (Exception e) {
            send(exchange, 500, null, String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static boolean matches(String name, String[] words) {
        for (String word : words)
            if (!word.isEmpty() && !name.contains(word))
                return false;
        return true;
    }

    private String address(String kind, String name) throws IOException {
        return getBaseUrl() + kind + "/" + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }
}
