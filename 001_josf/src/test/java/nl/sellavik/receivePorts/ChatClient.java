/*
 * Drives the application's chat WebSocket from tests. The constructor opens a socket to the chat
 * path of one project and registers this object as its listener. The send methods write JSON
 * commands whose data field is itself an encoded JSON string. onText runs on the WebSocket's
 * thread and puts each complete message on a queue, which until and drain read from the test
 * thread. text joins the content of the CHUNK entries into one reply.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import webApp.TestServer;

/** A chat client on the server's WebSocket: sends commands and collects the chunks it gets. */
public class ChatClient implements WebSocket.Listener {

    /**
     * Filled by onText on the socket's thread and read by the test thread, so it needs a blocking,
     * thread-safe queue.
     */
    private final BlockingQueue<JsonObject> chunks = new LinkedBlockingQueue<>();
    /**
     * Holds the frames of a message that arrives in parts until the frame marked last; only onText
     * touches it.
     */
    private final StringBuilder partial = new StringBuilder();
    private final WebSocket socket;

    public ChatClient(String projectId) {
        // Replacing "http" with "ws" turns an http base into ws and an https base into wss. join
        // blocks until the handshake is done, so the client can send at once.
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(TestServer.BASE.replace("http", "ws") + "/api/ai/chat/" + projectId), this)
                .join();
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            chunks.add(new JsonObject(partial.toString()));
            partial.setLength(0);
        }
        // The listener is given no further messages unless it asks for one, so leaving this out
        // would stall the stream after the first frame.
        webSocket.request(1);
        return null;
    }

    public ChatClient send(String message, JsonObject data) {
        // data is sent as a string holding encoded JSON, not as a nested object.
        socket.sendText(new JsonObject().put("message", message).put("data", data.encode()).encode(), true).join();
        return this;
    }

    /** Starts a chat with tools on the settings profile, in the test context. */
    public ChatClient start(String projectId, String aiSettingsId, String contextId) {
        return send("update-context", new JsonObject().put("projectId", projectId).put("aiSettingsId", aiSettingsId)
                .put("canUseTools", true).put("testContextId", contextId).put("task", "CHAT"));
    }

    public ChatClient ask(String text) {
        return send("user-prompt", new JsonObject().put("owner", "user").put("text", text));
    }

    /** Every chunk up to and including the first of the given type. */
    public List<JsonObject> until(String type) throws InterruptedException {
        List<JsonObject> received = new ArrayList<>();
        while (true) {
            // The 60-second limit applies to each chunk, not to the whole wait. A null result
            // means time ran out, and the error lists what did arrive.
            JsonObject chunk = chunks.poll(60, TimeUnit.SECONDS);
            if (chunk == null) throw new AssertionError("No " + type + " chunk; got " + received);
            received.add(chunk);
            if (type.equals(chunk.getString("type"))) return received;
        }
    }

    /** The chunks that arrive within the given time. */
    public List<JsonObject> drain(long millis) throws InterruptedException {
        // Waits the full time even if nothing comes. Chunks that arrive after the sleep stay
        // queued for the next read.
        Thread.sleep(millis);
        List<JsonObject> received = new ArrayList<>();
        chunks.drainTo(received);
        return received;
    }

    public static String text(List<JsonObject> chunks) {
        StringBuilder text = new StringBuilder();
        chunks.stream().filter(c -> "CHUNK".equals(c.getString("type"))).forEach(c -> text.append(c.getString("content")));
        return text.toString();
    }
}
