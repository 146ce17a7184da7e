// Stand-in for the speed test servers and the public-IP service, which these machines can't reach;
// not part of the app. It listens on 127.0.0.1 and a free port and serves the list of the test
// servers chosen with addServer (GET /servers), each server's download data (GET /<name>/download,
// 4 MB at about 50 Mbit/s; a slow server sends 100 bytes after 300 ms), uploads
// (POST /<name>/upload.php) and the caller's address (GET /json, {"query": ...}). use() points the
// app's settings at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInServer {
    private final HttpServer http;
    private final StringBuilder list = new StringBuilder();
    private final Set<String> slow = new HashSet<>();

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public StandInServer addServer(String name, double distance, boolean isSlow) {
        list.append(list.length() == 0 ? "" : ",").append(String.format(java.util.Locale.ROOT,
                "{\"name\":\"%s\",\"sponsor\":\"%s Net\",\"url\":\"%s\",\"distance\":%s}",
                name, name, url("/" + name + "/upload.php"), distance));
        if (isSlow) slow.add(name);
        return this;
    }

    /** Points the speed test's server list and the public-IP lookup (through the HTTP proxy settings) here. */
    public StandInServer use() {
        System.setProperty("speedtest.servers", url("/servers"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("speedtest.servers");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/servers")) {
                send(exchange, out, ("[" + list + "]").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/json")) {
                String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
                send(exchange, out, ("{\"query\":\"" + caller + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/download") && slow.contains(parts[1])) {
                sleep(300);
                send(exchange, out, new byte[100]);
            } else if (path.endsWith("/download")) {
                exchange.sendResponseHeaders(200, 64 * 65536);
                for (int i = 0; i < 64; i++) {
                    out.write(new byte[65536]);
                    sleep(10);
                }
            } else if (path.endsWith("/upload.php")) {
                long size = 0;
                for (int n; (n = in.read(new byte[16384])) > 0; ) size += n;
                send(exchange, out, ("size=" + size).getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private static void send(HttpExchange exchange, OutputStream out, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        out.write(body);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
