/*
 * Starts a small HTTP server on a free localhost port when the class is first loaded and publishes
 * its address in BASE. Tests call /json, /xml and /echo as an application under test. Every
 * handler writes through respond, which always answers 200 with a fixed-length body.
 */
package webApp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An application under test on localhost: /json answers JSON with a token header and two cookies,
 * /xml answers XML, /echo answers the request body with its content type and the request's cookies in header X-Cookie.
 */
public final class ApiTestServer {

    public static final String BASE;

    static {
        try {
            // Port 0 lets the system pick a free port, which is why BASE is built from the address
            // after start.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/json", exchange -> {
                // The token value includes its quotes, so a test that extracts it sees them too.
                exchange.getResponseHeaders().add("X-Token", "\"abc123\"");
                exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Domain=localhost; Path=/app; Max-Age=3600; HttpOnly; Secure");
                exchange.getResponseHeaders().add("Set-Cookie", "theme=dark");
                respond(exchange, "application/json", "{\"name\":\"Ann\",\"items\":[{\"id\":1},{\"id\":2},{\"id\":3}]}");
            });
            server.createContext("/xml", exchange -> respond(exchange, "application/xml",
                    "<order><item>a</item><item>b</item><total>2</total></order>"));
            server.createContext("/echo", exchange -> {
                // String.valueOf turns a missing Cookie header into the text "null".
                exchange.getResponseHeaders().add("X-Cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
                respond(exchange, exchange.getRequestHeaders().getFirst("Content-Type"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            });
            server.start();
            BASE = "http://localhost:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ApiTestServer() {
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Falls back to text/plain when there is no type, for example when an echo request has no
        // Content-Type.
        exchange.getResponseHeaders().add("Content-Type", type != null ? type : "text/plain");
        // The byte length, not the character count, is declared, so bodies with multi-byte UTF-8
        // text are sent in full.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
