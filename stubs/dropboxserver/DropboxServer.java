// Stand-in for Dropbox's file content server (the app's "dropbox_server" setting, read by
// Datas.DownloadData), which can't be had: a small HTTP server on this machine that serves the
// files of a local folder. GET /files?path=/Music/a.mp3 gives the bytes of that file under the
// folder, honouring a "Range: bytes=FROM-" header with a 206 answer so a paused download resumes.
package dropboxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;

public class DropboxServer {
    private final File root;
    private final HttpServer server;

    /** Serves the files under root (a Dropbox path "/a/b.mp3" is root/a/b.mp3) on a free loopback port. */
    public DropboxServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address for the app's "dropbox_server" setting. */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = null;
        if (exchange.getRequestURI().getPath().equals("/files") && query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("path="))
                    path = URLDecoder.decode(pair.substring(5), "UTF-8");
        File file = path == null ? null : new File(root, path);
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from > bytes.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (from > 0)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        byte[] body = Arrays.copyOfRange(bytes, from, bytes.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
