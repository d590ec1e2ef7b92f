// Stand-in for the app's own server (the "api_server" setting, read by Apis.LandariaApi), which
// can't be had: a small HTTP server on this machine. GET /plugins and /dialogs serve plugins.json
// and dialogs.json from its data folder; GET /store and /monetization serve store.json and
// monetization.json wrapped as {"data": ...}; POST /events/show and /events/click (id, lang) are
// kept as reports; POST /license and /license/theme always answer {"result": false}: every
// licence and activation check is refused.
package landariaserver;

import com.sun.net.httpserver.HttpExchange;

import localserver.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LandariaServer extends LocalServer {
    private final File dataDir;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    /** Serves the JSON files of dataDir; listens on a free port of the loopback address. */
    public LandariaServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        start();
    }

    /** The event reports taken so far, each as "show id lang" or "click id lang". */
    public List<String> getReports() {
        return reports;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (!post && (path.equals("/plugins") || path.equals("/dialogs"))) {
            sendFile(exchange, path.substring(1) + ".json", false);
        } else if (!post && (path.equals("/store") || path.equals("/monetization"))) {
            sendFile(exchange, path.substring(1) + ".json", true);
        } else if (post && (path.equals("/events/show") || path.equals("/events/click"))) {
            Map<String, String> form = parse(readBody(exchange));
            reports.add(path.substring("/events/".length()) + " " + form.getOrDefault("id", "") + " " + form.getOrDefault("lang", ""));
            send(exchange, 200, "application/json", "{}");
        } else if (post && (path.equals("/license") || path.equals("/license/theme"))) {
            readBody(exchange);
            send(exchange, 200, "application/json", "{\"result\": false}");
        } else {
            send(exchange, 404, "application/json", "");
        }
    }

    private void sendFile(HttpExchange exchange, String name, boolean wrap) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            send(exchange, 404, "application/json", "");
            return;
        }
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        send(exchange, 200, "application/json", wrap ? "{\"data\": " + json + "}" : json);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(readAll(in), "UTF-8");
        }
    }
}
