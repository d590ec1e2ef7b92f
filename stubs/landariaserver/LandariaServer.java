// Stand-in for the app's own server (the "api_server" setting, read by Apis.LandariaApi), which
// can't be had: a small HTTP server on this machine. GET /plugins and /dialogs serve plugins.json
// and dialogs.json from its data folder; GET /store and /monetization serve store.json and
// monetization.json wrapped as {"data": ...}; POST /events/show and /events/click (id, lang) are
// kept as reports; POST /license and /license/theme always answer {"result": false}: every
// licence and activation check is refused.
package landariaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LandariaServer {
    private final File dataDir;
    private final HttpServer server;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    /** Serves the JSON files of dataDir; listens on a free port of the loopback address. */
    public LandariaServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address for the app's "api_server" setting. */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The event reports taken so far, each as "show id lang" or "click id lang". */
    public List<String> getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (!post && (path.equals("/plugins") || path.equals("/dialogs"))) {
            sendFile(exchange, path.substring(1) + ".json", false);
        } else if (!post && (path.equals("/store") || path.equals("/monetization"))) {
            sendFile(exchange, path.substring(1) + ".json", true);
        } else if (post && (path.equals("/events/show") || path.equals("/events/click"))) {
            String form = readBody(exchange);
            reports.add(path.substring("/events/".length()) + " " + param(form, "id") + " " + param(form, "lang"));
            send(exchange, 200, "{}");
        } else if (post && (path.equals("/license") || path.equals("/license/theme"))) {
            readBody(exchange);
            send(exchange, 200, "{\"result\": false}");
        } else {
            send(exchange, 404, "");
        }
    }

    private void sendFile(HttpExchange exchange, String name, boolean wrap) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        send(exchange, 200, wrap ? "{\"data\": " + json + "}" : json);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String param(String form, String key) throws IOException {
        for (String pair : form.split("&"))
            if (pair.startsWith(key + "="))
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
        return "";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
