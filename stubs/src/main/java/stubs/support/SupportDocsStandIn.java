package stubs.support;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the support site, which can't be reached from here: on localhost it answers the
 * search endpoint (GET /search?term=...) from a folder of HTML articles and serves them
 * (GET /articles/NAME.html). An article matches when every word of the term is in its text.
 *
 * Start: java -cp stubs/target/classes:VERTX_CORE_JARS stubs.support.SupportDocsStandIn PORT FOLDER
 */
public class SupportDocsStandIn {

    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    public static HttpServer start(int port, Path articles) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/search", exchange -> search(exchange, articles, base));
        server.createContext("/articles/", exchange -> article(exchange, articles));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Support documentation stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private static void search(HttpExchange exchange, Path articles, String base) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String term = "";
        for (String parameter : query != null ? query.split("&") : new String[0]) {
            if (parameter.startsWith("term=")) term = URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8);
        }
        List<String> words = List.of(term.toLowerCase(Locale.ROOT).split("\\s+"));
        JsonArray results = new JsonArray();
        try (Stream<Path> files = Files.list(articles)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".html")).sorted().toList()) {
                String html = Files.readString(file);
                String text = html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
                if (words.stream().allMatch(word -> text.toLowerCase(Locale.ROOT).contains(word))) {
                    Matcher title = TITLE.matcher(html);
                    results.add(new JsonObject()
                            .put("title", title.find() ? title.group(1).trim() : file.getFileName().toString())
                            .put("category", "Support")
                            .put("description", text.substring(0, Math.min(160, text.length())))
                            .put("url", base + "/articles/" + file.getFileName()));
                }
            }
        }
        respond(exchange, 200, "application/json", new JsonObject().put("results", results).encode());
    }

    private static void article(HttpExchange exchange, Path articles) throws IOException {
        Path file = articles.resolve(exchange.getRequestURI().getPath().substring("/articles/".length())).normalize();
        if (!file.startsWith(articles) || !Files.isRegularFile(file)) {
            respond(exchange, 404, "text/plain", "Not found");
        } else {
            respond(exchange, 200, "text/html; charset=utf-8", Files.readString(file));
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
