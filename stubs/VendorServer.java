/*
 * Small replacement for the vendor's package server. getsysapp.php?name=N&... answers the URL of
 * N.tgz in FOLDER, pd.php?...&type=pch&... the URL of pch.tgz, each an empty body when the file is
 * missing; /files/NAME serves that file with its Content-Length. It prints every request.
 *
 * Alone: java stubs/VendorServer.java PORT FOLDER   (127.0.0.1; the app finds it through the
 * Android system property lorretra.server=http://127.0.0.1:PORT)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VendorServer implements Closeable {

    /** Every request's path and query, in order. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final File folder;
    private final HttpServer server;

    public VendorServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        System.out.println("vendor server got: " + exchange.getRequestMethod() + " " + uri);
        requests.add(uri.toString());
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String path = uri.getPath();
        byte[] body = new byte[0];
        int status = 200;
        if (path.endsWith("/getsysapp.php")) {
            body = link(exchange, query.get("name") + ".tgz");
        } else if (path.endsWith("/pd.php") && "pch".equals(query.get("type"))) {
            body = link(exchange, "pch.tgz");
        } else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
            body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** The URL that serves the named file, empty when the folder has no such file. */
    private byte[] link(HttpExchange exchange, String name) {
        if (!new File(folder, name).isFile()) {
            return new byte[0];
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        return ("http://" + host + "/files/" + name).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("vendor server stand-in on http://127.0.0.1:" + server.getPort() + ", serving " + args[1]);
    }
}
