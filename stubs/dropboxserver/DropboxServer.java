// Stand-in for Dropbox's file content server (the app's "dropbox_server" setting, read by
// Datas.DownloadData), which can't be had: a small HTTP server on this machine that serves the
// files of a local folder. GET /files?path=/Music/a.mp3 gives the bytes of that file under the
// folder, honouring a "Range: bytes=FROM-" header with a 206 answer so a paused download resumes.
package dropboxserver;

import com.sun.net.httpserver.HttpExchange;

import localserver.LocalServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class DropboxServer extends LocalServer {
    private final File root;

    /** Serves the files under root (a Dropbox path "/a/b.mp3" is root/a/b.mp3) on a free loopback port. */
    public DropboxServer(File root) throws IOException {
        this.root = root;
        start();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().equals("/files")
                ? parse(exchange.getRequestURI().getRawQuery()).get("path") : null;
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
        send(exchange, from > 0 ? 206 : 200, null, body);
    }
}
