// Stand-in for the app's sync server: answers POST /sync with {"result":"ok"} and keeps each body
// it received (GET /sync lists them, one per line). Start it with
//   java stubs/sync/SyncServer.java [port]     (default 8765, the port of the app's sync_url)
package sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens only on the loopback address and keeps every POST body in memory until the process ends.
 */
public class SyncServer {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sync", this::handle);
        server.start();
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                received.add(body);
            }
            System.out.println("sync received: " + body);
            answer = "{\"result\":\"ok\"}";
        } else if ("GET".equals(exchange.getRequestMethod())) {
            answer = String.join("\n", received());
        } else {
            code = 405;
            answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new SyncServer(port);
        System.out.println("sync server on http://127.0.0.1:" + port + "/sync");
    }
}
