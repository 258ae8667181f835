/*
 * Stand-in for the Discord webhook server, which can't be had here: it listens on 127.0.0.1 and
 * prints the body of each POST it gets. Never shipped in the plugin jar.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class WebhookReceiver {
    private WebhookReceiver() {
    }

    /** Hands each POST body to onBody and answers 204; port 0 takes a free port. */
    public static HttpServer start(int port, Consumer<String> onBody) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                if (exchange.getRequestMethod().equals("POST")) {
                    onBody.accept(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // Always 204 here; Discord rejects bad payloads (400) and rate-limits (429).
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]), body -> System.out.println("POST " + body));
        System.out.println("Listening on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }
}
