package nl.sellavik.receivePorts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.llm.LlmStandIn;
import webApp.TestServer;

class AIRoutesChatTest {

    static HttpServer llm;
    static String projectId;
    static String contextId;

    @BeforeAll
    static void setUp() throws IOException {
        llm = LlmStandIn.start(TestServer.freePort());
        String base = "http://localhost:" + llm.getAddress().getPort();
        System.setProperty("anthropic.baseUrl", base);
        System.setProperty("openai.baseUrl", base + "/v1");
        projectId = TestServer.createProject("chat");
        contextId = TestServer.createContext(projectId);
        // The azure profiles carry their own connection strings; azure_claude's includes the
        // messages path, while azure_openai's is the bare base.
        JsonArray settings = new JsonArray()
                .add(profile("azure_claude").put("apiKey", "key").put("connectionString", base + "/v1/messages"))
                .add(profile("claude").put("apiKey", "key"))
                .add(profile("azure_openai").put("apiKey", "key").put("connectionString", base))
                .add(profile("openai").put("apiKey", "key"))
                .add(profile("local_ollama").put("connectionString", base));
        // A successful settings update answers 204 with no body.
        assertEquals(204, TestServer.send("PUT", "/api/workspace/ai-settings", settings.encode(), "project-id", projectId).statusCode());
    }

    @AfterAll
    static void tearDown() {
        llm.stop(0);
    }

    static JsonObject profile(String platform) {
        // The id is the platform name, so a test picks a profile by passing the platform to start.
        return new JsonObject().put("id", platform).put("platform", platform).put("modelName", "model-" + platform);
    }

    @ParameterizedTest
    @ValueSource(strings = {"azure_claude", "claude", "azure_openai", "openai", "local_ollama"})
    void answersAndRunsTheToolLoopOnEveryPlatform(String platform) throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, platform, contextId);

        List<JsonObject> answer = chat.ask("hello there").until("DONE");
        assertTrue(ChatClient.text(answer).startsWith("You said: hello there"), answer.toString());
        assertTrue(answer.stream().anyMatch(c -> "USAGE".equals(c.getString("type"))
                && c.getJsonObject("content").getLong("inputTokens") > 0));

        // The extra "subject" argument is not a tool parameter; the check below shows it is copied
        // onto the TOOL_CALL event.
        List<JsonObject> loop = chat.ask("/tool load_instructions {\"types\":[\"ui\"],\"subject\":\"Load\"}").until("DONE");
        JsonObject call = new JsonObject(loop.stream().filter(c -> "TOOL_CALL".equals(c.getString("type"))).findFirst().orElseThrow().getString("content"));
        assertEquals("load_instructions", call.getString("name"));
        assertEquals("Load", call.getString("subject"));
        assertTrue(loop.stream().anyMatch(c -> "TOOL_RESULT".equals(c.getString("type")) && c.getString("content").contains("Instructions loaded")));
        // After the tool result the model is called again within the same turn, and that second
        // answer begins "Tool results: ".
        assertTrue(ChatClient.text(loop).startsWith("Tool results: "), loop.toString());
    }

    @Test
    void frontendToolWaitsForTheClientsResult() throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, "local_ollama", contextId);
        // This tool runs in the client: the turn stops at a TOOL_CALL marked frontend.
        List<JsonObject> call = chat.ask("/tool get_location_strategies {}").until("TOOL_CALL");
        assertTrue(new JsonObject(call.getLast().getString("content")).getBoolean("frontend"));
        // No events for 300 ms shows that the turn is waiting for the client's result and has not
        // moved on.
        assertTrue(chat.drain(300).isEmpty());

        chat.send("tool-result", new JsonObject().put("strategies", new JsonArray().add("id")));
        List<JsonObject> rest = chat.until("DONE");
        assertTrue(ChatClient.text(rest).contains("strategies"), rest.toString());
    }

    @Test
    void restoredHistoryReachesTheNextRequest() throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, "claude", contextId);
        // Two restored messages come before the first question, so the request for "now" carries 3
        // messages.
        chat.send("restore-history", new JsonObject().put("role", "user").put("content", "earlier question"));
        chat.send("restore-history", new JsonObject().put("role", "assistant").put("content", "earlier answer"));
        assertTrue(ChatClient.text(chat.ask("now").until("DONE")).contains("[3 messages]"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"claude", "openai", "local_ollama"})
    void everyAnswerIsSentAfterTheToolExchangeOfItsOwnTurn(String platform) throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, platform, contextId);
        chat.send("restore-history", new JsonObject().put("role", "user").put("content", "earlier question"));
        chat.send("restore-history", new JsonObject().put("role", "assistant").put("content", "earlier answer"));
        chat.ask("plain one").until("DONE");
        chat.ask("/tool load_instructions {\"types\":[\"ui\"]}").until("DONE");
        String history = ChatClient.text(chat.ask("/history").until("DONE"));
        // The plain turn is stored as a question followed by its answer, before any later turn.
        assertTrue(history.startsWith("user: earlier question | assistant: earlier answer | user: plain one | assistant: You said: plain one"), history);
        // In the tool turn, the tool result is stored before the answer that follows it.
        assertTrue(history.matches(".*\\| tool: [^|]*Instructions loaded[^|]* \\| assistant: Tool results: .*"), history);
    }

    @ParameterizedTest
    @ValueSource(strings = {"claude", "openai", "local_ollama"})
    void theUsersReplyFollowsTheQuestionsOfTheTurnBefore(String platform) throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, platform, contextId);
        chat.ask("/tool ask_questions {\"questions\":[]}").until("DONE");
        String history = ChatClient.text(chat.ask("/history").until("DONE"));
        // The ask_questions result is stored right after its own turn's user message, ahead of the
        // next user message, /history.
        assertTrue(history.matches("user: /tool ask_questions .*\\| tool: \\{\"status\":\"ok\"} \\|.* user: /history"), history);
    }

    @ParameterizedTest
    @ValueSource(strings = {"claude", "openai"})
    void toolArgumentsCutOffAreAnsweredWithAnErrorAndTheTurnEnds(String platform) throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, platform, contextId);
        // The JSON arguments are cut off mid-string; the turn answers a TOOL_RESULT with an error
        // and then a final "Tool results: " answer.
        List<JsonObject> turn = chat.ask("/tool search_models {\"query\": \"log").until("DONE");
        assertTrue(turn.stream().anyMatch(c -> "TOOL_RESULT".equals(c.getString("type")) && c.getString("content").contains("error")), turn.toString());
        assertTrue(ChatClient.text(turn).startsWith("Tool results: "), turn.toString());
    }

    @Test
    void loadedInstructionsKeepClaudeWithinFourCacheBreakpoints() throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, "claude", contextId);
        // Loading two instruction types adds instruction content to every later request of this
        // chat.
        chat.ask("/tool load_instructions {\"types\":[\"ui\",\"api_clt\"]}").until("DONE");
        List<JsonObject> answer = chat.ask("hello again").until("DONE");
        // The next turn must still get a normal answer with that content in place.
        assertTrue(ChatClient.text(answer).startsWith("You said: hello again"), answer.toString());
    }

    @Test
    void cancelStopsTheAnswer() throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, "openai", contextId);
        // Waits for the first CHUNK, so the cancel arrives while the answer is still streaming.
        chat.ask("/slow one two three four five six seven eight nine ten eleven twelve").until("CHUNK");
        chat.send("cancel", new JsonObject());
        List<JsonObject> after = chat.drain(3000);
        // At most two more events in 3 seconds, and never DONE, shows that streaming stopped.
        assertTrue(after.size() < 3, after.toString());
        assertFalse(after.stream().anyMatch(c -> "DONE".equals(c.getString("type"))));
    }

    @Test
    void cancelOnOllamaKeepsTheServerAnsweringAndKeepsNoUnseenAnswer() throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, "local_ollama", contextId);
        chat.ask("/slow one two three four five six seven eight nine ten eleven twelve").until("CHUNK");
        chat.send("cancel", new JsonObject());
        // A short pause lets the cancel take effect before the workspace call is timed.
        Thread.sleep(50);
        long start = System.currentTimeMillis();
        assertEquals(200, TestServer.send("GET", "/api/workspace", null).statusCode());
        // The workspace must answer within one second, so the cancelled stream does not hold up
        // other requests.
        assertTrue(System.currentTimeMillis() - start < 1000, "answered after " + (System.currentTimeMillis() - start) + " ms");
        // Clears events left over from the cancelled turn before asking for the history.
        chat.drain(500);
        String history = ChatClient.text(chat.ask("/history").until("DONE"));
        // The cancelled answer is not kept in the history, so a later request does not carry text
        // the user never saw.
        assertFalse(history.contains("assistant:"), history);
    }

    @Test
    void unknownSettingsIdAnswersNoPlatform() throws InterruptedException {
        ChatClient chat = new ChatClient(projectId).start(projectId, "unknown", contextId);
        // An id that matches no profile gives an ERROR event with this text.
        assertEquals("No LLM platform configured.", chat.until("ERROR").getLast().getString("content"));
    }
}
