package webApp;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the server once for all tests, on a free port, with its home folder in a fresh temporary
 * folder, and talks to it over HTTP.
 */
public final class TestServer {

    public static final Path HOME;
    public static final String BASE;
    /** Port of the support-documentation stand-in, named in the settings before the server starts. */
    public static final int SUPPORT_PORT;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    static {
        try {
            HOME = Files.createTempDirectory("josf-home");
            System.setProperty("user.home", HOME.toString());
            System.setProperty("josf.port", String.valueOf(freePort()));
            SUPPORT_PORT = freePort();
            System.setProperty("josf.support.searchApi", "http://localhost:" + SUPPORT_PORT + "/search");
            System.setProperty("josf.support.articleBase", "http://localhost:" + SUPPORT_PORT + "/articles/");
            Starter.main(new String[0]);
            BASE = "http://localhost:" + Starter.josfPort;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestServer() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends a request; headers are given as name, value pairs. */
    public static HttpResponse<String> send(String method, String path, String body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new test context, with the settings of the project when a project id is given. */
    public static String createContext(String projectId) {
        HttpResponse<String> response = projectId == null ? send("POST", "/api/v2/context", null)
                : send("POST", "/api/v2/context", null, "project-id", projectId);
        return new JsonObject(response.body()).getString("id");
    }

    /** Runs a step in the context and answers the step with its result. */
    public static JsonObject runStep(String contextId, JsonObject step) {
        return new JsonObject(send("PUT", "/api/v2/action", step.put("contextId", contextId).encode()).body());
    }

    /** A web action step. */
    public static JsonObject webStep(String actionId, String subActionId, String object, String data) {
        return new JsonObject().put("webAction", new JsonObject()
                .put("actionId", actionId)
                .put("subActionId", subActionId)
                .put("object", new JsonObject().put("type", "raw").put("object", object))
                .put("testdata", new JsonObject().put("data", data)));
    }

    /** An API step that sends a request to the URL. */
    public static JsonObject apiStep(String method, String url, String body, String contentType) {
        JsonObject request = new JsonObject().put("method", method).put("url", url)
                .put("headers", new io.vertx.core.json.JsonArray().add(new JsonObject().put("key", "Content-Type").put("value", contentType)))
                .put("body", new JsonObject().put("content", body));
        return new JsonObject().put("apiAction", new JsonObject().put("sentRequest", request));
    }

    /** Creates a project in a fresh folder under the home folder and answers its id. */
    public static String createProject(String name) {
        String location = HOME.resolve("projects").resolve(name + System.nanoTime()).toString();
        JsonObject project = new JsonObject().put("name", name).put("location", location);
        return new JsonObject(send("POST", "/api/workspace/projects", project.encode()).body()).getString("id");
    }

    public static Path projectLocation(String projectId) {
        return Path.of(Starter.getWorkspace().getProject(projectId).getLocation());
    }
}
