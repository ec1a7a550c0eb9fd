/*
 * Every reply is streamed whatever the request's stream flag says, and no API key,
 * anthropic-version or other header is read; the hosted Anthropic and OpenAI APIs refuse a request
 * without a key, and they, like Ollama with stream false, answer a non-streaming request with one
 * JSON body.
 */
package stubs.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LLM services, which can't be reached from here: one server on localhost that
 * speaks the Anthropic Messages stream (POST .../v1/messages, GET .../v1/models/ID), the OpenAI and
 * Azure OpenAI chat-completions stream (POST .../chat/completions, GET .../openai/models/ID) and
 * Ollama (POST /api/chat, POST /api/show).
 *
 * Replies are computed from the request: the last user text is echoed with the number of
 * conversation messages; a user text "/tool NAME ARGUMENTS" calls tool NAME with that argument
 * text, as it is; after tool results the reply quotes them; "/slow TEXT" streams TEXT word by
 * word, slowly; "/history" answers the conversation's messages other than system ones, as
 * "role: text". Token usage is counted from the text (4 characters a token).
 *
 * As the Messages API does, an Anthropic request with thinking on gets a signed thinking block
 * first, and is refused when its last assistant message holds a tool_use but does not start with
 * that block as it was signed; a request with more than 4 cache_control breakpoints is refused.
 *
 * Start: java -cp stubs/target/classes:VERTX_CORE_JARS stubs.llm.LlmStandIn PORT
 */
public class LlmStandIn {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", LlmStandIn::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args.length > 0 ? args[0] : "11434"));
        System.out.println("LLM stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** What the model answers: a text, or a call of one tool. */
    record Reply(String text, String toolName, String toolArguments, boolean slow, int inputTokens) {
        int outputTokens() {
            return Math.max(1, (text != null ? text.length() : toolArguments.length()) / 4);
        }

        List<String> pieces() {
            List<String> pieces = new ArrayList<>();
            for (String word : text.split("(?<= )")) pieces.add(word);
            return pieces;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/v1/messages")) {
                anthropic(exchange, new JsonObject(body));
            } else if (path.contains("/v1/models/")) {
                String id = path.substring(path.lastIndexOf('/') + 1);
                // Any model id is answered, with fixed values, whereas the Anthropic API returns a
                // not_found error for an id it does not know.
                json(exchange, new JsonObject().put("id", id).put("type", "model").put("display_name", id)
                        .put("created_at", "2025-01-01T00:00:00Z").put("max_input_tokens", 200000));
            } else if (path.endsWith("/chat/completions")) {
                openAi(exchange, new JsonObject(body));
            } else if (path.contains("/openai/models/")) {
                json(exchange, new JsonObject().put("capabilities", new JsonObject().put("max_input_tokens", 128000)));
            } else if (path.equals("/api/chat")) {
                ollama(exchange, new JsonObject(body));
            } else if (path.equals("/api/show")) {
                // The same context length is given whatever model is named, whereas Ollama reports
                // the named model's own details and refuses a model it does not have.
                json(exchange, new JsonObject().put("model_info", new JsonObject().put("llama.context_length", 8192)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // the client went away, e.g. after a cancel
        } finally {
            exchange.close();
        }
    }

    /** The reply to a conversation, given as role and text pairs; role "tool" holds a tool result. */
    static Reply reply(List<String[]> messages) {
        int inputTokens = Math.max(1, messages.stream().mapToInt(m -> m[1].length()).sum() / 4);
        long turns = messages.stream().filter(m -> !"system".equals(m[0])).count();
        List<String> toolResults = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && "tool".equals(messages.get(i)[0]); i--) {
            toolResults.add(0, messages.get(i)[1]);
        }
        if (!toolResults.isEmpty()) {
            return new Reply("Tool results: " + String.join(" | ", toolResults), null, null, false, inputTokens);
        }
        String text = messages.stream().filter(m -> "user".equals(m[0])).reduce((a, b) -> b).map(m -> m[1]).orElse("");
        if (text.startsWith("/tool ")) {
            String[] parts = text.substring(6).trim().split("\\s+", 2);
            return new Reply(null, parts[0], parts.length > 1 ? parts[1] : "{}", false, inputTokens);
        }
        if (text.equals("/history")) {
            return new Reply(String.join(" | ", messages.stream().filter(m -> !"system".equals(m[0])).map(m -> m[0] + ": " + m[1]).toList()),
                    null, null, false, inputTokens);
        }
        if (text.startsWith("/slow ")) {
            return new Reply(text.substring(6), null, null, true, inputTokens);
        }
        return new Reply("You said: " + text + " [" + turns + " messages]", null, null, false, inputTokens);
    }

    /**
     * max_tokens, which the Messages API requires, is not checked, and system, tools and the
     * thinking budget are ignored here.
     */
    private static void anthropic(HttpExchange exchange, JsonObject request) throws IOException {
        boolean thinking = !"disabled".equals(request.getJsonObject("thinking", new JsonObject().put("type", "disabled")).getString("type"));
        JsonObject toolUseStart = null;
        List<String[]> messages = new ArrayList<>();
        for (Object item : request.getJsonArray("messages", new JsonArray())) {
            JsonObject message = (JsonObject) item;
            Object content = message.getValue("content");
            if (content instanceof String text) {
                messages.add(new String[]{message.getString("role"), text});
            } else if (content instanceof JsonArray blocks) {
                if (blocks.stream().anyMatch(b -> "tool_use".equals(((JsonObject) b).getString("type")))) {
                    toolUseStart = blocks.getJsonObject(0);
                }
                for (Object block : blocks) {
                    JsonObject b = (JsonObject) block;
                    switch (b.getString("type")) {
                        case "text" -> messages.add(new String[]{message.getString("role"), b.getString("text")});
                        case "tool_result" -> messages.add(new String[]{"tool", text(b.getValue("content"))});
                        default -> { }
                    }
                }
            }
        }
        String refusal = cacheControls(request) > 4 ? "A maximum of 4 blocks with cache_control may be provided. Found " + cacheControls(request) + "."
                : thinking && toolUseStart != null && !("thinking".equals(toolUseStart.getString("type"))
                        && signature(toolUseStart.getString("thinking")).equals(toolUseStart.getString("signature")))
                ? "When thinking is enabled, the last assistant message with tool_use must start with its thinking block, as signed." : null;
        if (refusal != null) {
            byte[] error = new JsonObject().put("type", "error").put("error", new JsonObject().put("type", "invalid_request_error")
                    .put("message", refusal)).encode().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(400, error.length);
            exchange.getResponseBody().write(error);
            return;
        }
        Reply reply = reply(messages);
        OutputStream out = stream(exchange, "text/event-stream");
        // Every message gets the same id msg_standin, whereas the API gives each message its own.
        sse(out, "message_start", new JsonObject().put("type", "message_start").put("message", new JsonObject()
                .put("id", "msg_standin").put("type", "message").put("role", "assistant").put("model", request.getString("model"))
                .put("content", new JsonArray()).putNull("stop_reason").putNull("stop_sequence")
                .put("usage", new JsonObject().put("input_tokens", reply.inputTokens()).put("output_tokens", 1))));
        int index = 0;
        if (thinking) {
            String thought = "Reading the request of " + messages.size() + " messages.";
            sse(out, "content_block_start", new JsonObject().put("type", "content_block_start").put("index", index)
                    .put("content_block", new JsonObject().put("type", "thinking").put("thinking", "").put("signature", "")));
            for (String piece : thought.split("(?<= )")) {
                sse(out, "content_block_delta", new JsonObject().put("type", "content_block_delta").put("index", index)
                        .put("delta", new JsonObject().put("type", "thinking_delta").put("thinking", piece)));
            }
            sse(out, "content_block_delta", new JsonObject().put("type", "content_block_delta").put("index", index)
                    .put("delta", new JsonObject().put("type", "signature_delta").put("signature", signature(thought))));
            sse(out, "content_block_stop", new JsonObject().put("type", "content_block_stop").put("index", index++));
        }
        if (reply.toolName() != null) {
            // Every tool call gets the same id toolu_standin, so ids repeat across turns, unlike
            // the unique ids the API gives.
            sse(out, "content_block_start", new JsonObject().put("type", "content_block_start").put("index", index)
                    .put("content_block", new JsonObject().put("type", "tool_use").put("id", "toolu_standin")
                            .put("name", reply.toolName()).put("input", new JsonObject())));
            sse(out, "content_block_delta", new JsonObject().put("type", "content_block_delta").put("index", index)
                    .put("delta", new JsonObject().put("type", "input_json_delta").put("partial_json", reply.toolArguments())));
        } else {
            sse(out, "content_block_start", new JsonObject().put("type", "content_block_start").put("index", index)
                    .put("content_block", new JsonObject().put("type", "text").put("text", "")));
            for (String piece : reply.pieces()) {
                pause(reply);
                sse(out, "content_block_delta", new JsonObject().put("type", "content_block_delta").put("index", index)
                        .put("delta", new JsonObject().put("type", "text_delta").put("text", piece)));
            }
        }
        sse(out, "content_block_stop", new JsonObject().put("type", "content_block_stop").put("index", index));
        sse(out, "message_delta", new JsonObject().put("type", "message_delta")
                .put("delta", new JsonObject().put("stop_reason", reply.toolName() != null ? "tool_use" : "end_turn").putNull("stop_sequence"))
                .put("usage", new JsonObject().put("output_tokens", reply.outputTokens())));
        sse(out, "message_stop", new JsonObject().put("type", "message_stop"));
    }

    private static void openAi(HttpExchange exchange, JsonObject request) throws IOException {
        List<String[]> messages = new ArrayList<>();
        for (Object item : request.getJsonArray("messages", new JsonArray())) {
            JsonObject message = (JsonObject) item;
            messages.add(new String[]{message.getString("role"), text(message.getValue("content"))});
        }
        Reply reply = reply(messages);
        OutputStream out = stream(exchange, "text/event-stream");
        if (reply.toolName() != null) {
            // call_standin is the id of every tool call, whereas OpenAI gives each call its own
            // id.
            openAiChunk(out, new JsonObject().put("tool_calls", new JsonArray().add(new JsonObject().put("index", 0)
                    .put("id", "call_standin").put("type", "function").put("function", new JsonObject()
                            .put("name", reply.toolName()).put("arguments", reply.toolArguments())))), null);
        } else {
            for (String piece : reply.pieces()) {
                pause(reply);
                openAiChunk(out, new JsonObject().put("role", "assistant").put("content", piece), null);
            }
        }
        openAiChunk(out, new JsonObject(), reply.toolName() != null ? "tool_calls" : "stop");
        JsonObject usage = new JsonObject().put("prompt_tokens", reply.inputTokens()).put("completion_tokens", reply.outputTokens())
                .put("total_tokens", reply.inputTokens() + reply.outputTokens());
        // The usage chunk is always sent, whereas OpenAI sends it only when
        // stream_options.include_usage is true.
        data(out, completionChunk().put("choices", new JsonArray()).put("usage", usage).encode());
        data(out, "[DONE]");
    }

    private static JsonObject completionChunk() {
        // The model is always standin and created is 0, whereas OpenAI reports the model used and
        // the creation time.
        return new JsonObject().put("id", "chatcmpl-standin").put("object", "chat.completion.chunk").put("created", 0).put("model", "standin");
    }

    private static void openAiChunk(OutputStream out, JsonObject delta, String finishReason) throws IOException {
        JsonObject choice = new JsonObject().put("index", 0).put("delta", delta).put("finish_reason", finishReason);
        data(out, completionChunk().put("choices", new JsonArray().add(choice)).encode());
    }

    private static void ollama(HttpExchange exchange, JsonObject request) throws IOException {
        List<String[]> messages = new ArrayList<>();
        for (Object item : request.getJsonArray("messages", new JsonArray())) {
            JsonObject message = (JsonObject) item;
            messages.add(new String[]{message.getString("role"), text(message.getValue("content"))});
        }
        Reply reply = reply(messages);
        OutputStream out = stream(exchange, "application/x-ndjson");
        JsonObject line = new JsonObject().put("model", request.getString("model")).put("created_at", "2025-01-01T00:00:00Z");
        if (reply.toolName() != null) {
            JsonObject call = new JsonObject().put("function", new JsonObject().put("name", reply.toolName()).put("arguments", new JsonObject(reply.toolArguments())));
            ndjson(out, line.copy().put("message", new JsonObject().put("role", "assistant").put("content", "")
                    .put("tool_calls", new JsonArray().add(call))).put("done", false));
        } else {
            for (String piece : reply.pieces()) {
                pause(reply);
                ndjson(out, line.copy().put("message", new JsonObject().put("role", "assistant").put("content", piece)).put("done", false));
            }
        }
        ndjson(out, line.copy().put("message", new JsonObject().put("role", "assistant").put("content", "")).put("done", true)
                .put("prompt_eval_count", reply.inputTokens()).put("eval_count", reply.outputTokens()));
    }

    /** The number of cache_control breakpoints anywhere in the request. */
    private static int cacheControls(Object json) {
        if (json instanceof JsonObject object) {
            return (object.containsKey("cache_control") ? 1 : 0) + object.stream().mapToInt(e -> cacheControls(e.getValue())).sum();
        }
        return json instanceof JsonArray array ? array.stream().mapToInt(LlmStandIn::cacheControls).sum() : 0;
    }

    /** The signature of a thinking text: its SHA-256, in Base64. */
    private static String signature(String thinking) {
        try {
            return java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(thinking).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Object content) {
        if (content instanceof JsonArray parts) {
            StringBuilder text = new StringBuilder();
            parts.forEach(part -> text.append(part instanceof JsonObject p ? p.getString("text", "") : String.valueOf(part)));
            return text.toString();
        }
        return content == null ? "" : content.toString();
    }

    private static void pause(Reply reply) {
        if (reply.slow()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static OutputStream stream(HttpExchange exchange, String contentType) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    private static void json(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = body.encode().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sse(OutputStream out, String event, JsonObject data) throws IOException {
        out.write(("event: " + event + "\ndata: " + data.encode() + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void data(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void ndjson(OutputStream out, JsonObject line) throws IOException {
        out.write((line.encode() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
