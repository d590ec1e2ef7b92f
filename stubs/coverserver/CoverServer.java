// Stand-in for the cover search server (the app's "cover_server" setting, read by Apis.CoverApi),
// which can't be had: a small HTTP server on this machine that answers searches from the pictures
// it holds. GET /search?q=words lists, as {"results": [{"thumb": url, "image": url}]}, each picture
// whose name holds every word; GET /image?thumb=url gives {"image": url} for a listed thumb;
// /thumb/NAME and /full/NAME serve the picture's bytes.
package coverserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CoverServer {
    private final Map<String, byte[]> pictures = new TreeMap<>();
    private final HttpServer server;

    /** Listens on a free port of the loopback address. */
    public CoverServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address for the app's "cover_server" setting. */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** name is the picture's file name, e.g. "Artist - Album.jpg"; searches match its words. */
    public void addPicture(String name, byte[] bytes) {
        pictures.put(name, bytes);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        try {
            if (path.equals("/search")) {
                JSONArray results = new JSONArray();
                String[] words = param(query, "q").toLowerCase(Locale.ROOT).split("\\s+");
                for (String name : pictures.keySet())
                    if (matches(name.toLowerCase(Locale.ROOT), words))
                        results.put(new JSONObject().put("thumb", address("thumb", name))
                                .put("image", address("full", name)));
                send(exchange, 200, new JSONObject().put("results", results).toString().getBytes("UTF-8"));
            } else if (path.equals("/image")) {
                String thumb = param(query, "thumb");
                String prefix = getBaseUrl() + "thumb/";
                String name = thumb.startsWith(prefix) ? URLDecoder.decode(thumb.substring(prefix.length()), "UTF-8") : null;
                if (name == null || !pictures.containsKey(name))
                    send(exchange, 404, new byte[0]);
                else
                    send(exchange, 200, new JSONObject().put("image", address("full", name)).toString().getBytes("UTF-8"));
            } else if (path.startsWith("/thumb/") || path.startsWith("/full/")) {
                byte[] bytes = pictures.get(path.substring(path.indexOf('/', 1) + 1));
                send(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
            } else
                send(exchange, 404, new byte[0]);
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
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

    private static String param(String query, String key) throws IOException {
        for (String pair : query.split("&"))
            if (pair.startsWith(key + "="))
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
        return "";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
