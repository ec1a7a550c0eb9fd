package josf.ai.gpt.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import josf.util.Logger;

import nl.sellavik.receivePorts.ChatClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.llm.LlmStandIn;
import stubs.support.SupportDocsStandIn;
import webApp.ApiTestServer;
import webApp.TestServer;

/** Each tool, called from a chat turn: the LLM stand-in calls it on "/tool NAME {json}". */
class ChatToolsTest {

    static HttpServer llm;
    static HttpServer support;
    static String projectId;
    static String contextId;
    /**
     * One chat session for all tests, opened once in setUp.
     */
    static ChatClient chat;

    @BeforeAll
    static void setUp() throws IOException {
        // The port comes from TestServer.freePort() and is read back from getAddress() when the
        // settings are built.
        llm = LlmStandIn.start(TestServer.freePort());
        Path articles = Files.createTempDirectory("articles");
        // The proxy article wraps its text in nav and main; the support test checks that the nav
        // text "menu" is left out of the content it reads.
        Files.writeString(articles.resolve("proxy.html"), "<html><head><title>Proxy settings</title></head>"
                + "<body><nav>menu</nav><main><h1>Proxy settings</h1><p>Set the proxy of a project in its settings.</p></main></body></html>");
        // A second article without "proxy" in it, so a search for "proxy" must return exactly one
        // result.
        Files.writeString(articles.resolve("browser.html"), "<html><head><title>Open a browser</title></head><body>Start a browser.</body></html>");
        // Serves the temporary directory as the support site; the read test uses a URL taken from
        // a search result, not a built one.
        support = SupportDocsStandIn.start(TestServer.SUPPORT_PORT, articles);

        // The returned id is sent as the project-id header and names the folder the model files go
        // into.
        projectId = TestServer.createProject("tools");
        Path location = TestServer.projectLocation(projectId);
        // One page object holding one action "log-in", whose single variable is named "user";
        // get_model_detail reports that name as the first input parameter.
        write(location.resolve("pageObjects/login.json"), new JsonObject().put("id", "login").put("title", "Login page")
                .put("actionList", new JsonArray().add(new JsonObject().put("id", "log-in").put("title", "Login")
                        .put("description", "Logs in with a user").put("steps", new JsonArray())
                        .put("variableList", new JsonArray().add(new JsonObject().put("id", "v1").put("name", "user"))))));
        // A test case whose title contains "Login", so the "login" search finds it after the page
        // action.
        write(location.resolve("testcases/login.json"), new JsonObject().put("id", "tc-login").put("title", "Login works")
                .put("description", "A user logs in").put("steps", new JsonArray()));
        // The request below points at this resource by apiResourceId and has no path or method of
        // its own, so the "/users" path and "GET" method the tests expect for list-users reach it
        // through this link.
        write(location.resolve("api/resources/users.json"), new JsonObject().put("id", "users").put("path", "/users").put("method", "GET"));
        write(location.resolve("api/requests/list-users.json"), new JsonObject().put("id", "list-users").put("apiResourceId", "users")
                .put("title", "List users").put("description", "All users"));

        String base = "http://localhost:" + llm.getAddress().getPort();
        JsonArray settings = new JsonArray().add(new JsonObject().put("id", "ollama").put("platform", "local_ollama")
                .put("modelName", "model").put("connectionString", base));
        // Sent before the chat is opened, so that the "ollama" id can be found when the chat
        // starts.
        TestServer.send("PUT", "/api/workspace/ai-settings", settings.encode(), "project-id", projectId);
        contextId = TestServer.createContext(projectId);
        // Binds the chat to this project, the "ollama" profile and the context, so tools that run
        // steps or read test state act on this context.
        chat = new ChatClient(projectId).start(projectId, "ollama", contextId);
    }

    @AfterAll
    static void tearDown() {
        // A delay of 0 stops each server without waiting for open exchanges to finish.
        llm.stop(0);
        support.stop(0);
    }

    static void write(Path file, JsonObject json) throws IOException {
        // Creates missing folders such as api/resources in the new project, and does nothing when
        // they already exist.
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.encodePrettily());
    }

    /** Calls the tool from a chat turn and answers its result. */
    static JsonObject tool(String name, JsonObject arguments) throws InterruptedException {
        // Sends the turn, collects events up to DONE, and parses the content of the first
        // TOOL_RESULT as JSON; orElseThrow fails the test when the turn had no tool result.
        return new JsonObject(chat.ask("/tool " + name + " " + arguments.encode()).until("DONE").stream()
                .filter(c -> "TOOL_RESULT".equals(c.getString("type"))).findFirst().orElseThrow().getString("content"));
    }

    @Test
    void searchModelsFindsEachKindByKeywordAndType() throws InterruptedException {
        // The query "login" matches the page action and the test case but not the page object with
        // id "login"; the action comes first, then the test case.
        JsonArray login = tool("search_models", new JsonObject().put("query", "login")).getJsonArray("results");
        assertEquals(2, login.size(), login.encode());
        assertEquals("log-in", login.getJsonObject(0).getString("id"));
        assertEquals("tc-login", login.getJsonObject(1).getString("id"));

        // types limits the search to API requests; "get" finds only list-users, and the result
        // carries the path of its linked resource.
        JsonObject requests = tool("search_models", new JsonObject().put("query", "get").put("types", new JsonArray().add("api_request")));
        assertEquals(1, requests.getInteger("count"));
        assertEquals("/users", requests.getJsonArray("results").getJsonObject(0).getString("path"));
    }

    @Test
    void getModelDetailReturnsEachKindAndAnErrorForAnUnknownId() throws InterruptedException {
        // For a page action, the action's variables come back as inputParameters, each with its
        // name.
        JsonObject action = tool("get_model_detail", new JsonObject().put("id", "log-in").put("type", "page_action"));
        assertEquals("user", action.getJsonArray("inputParameters").getJsonObject(0).getString("name"));
        assertTrue(tool("get_model_detail", new JsonObject().put("id", "tc-login").put("type", "test_case"))
                .getString("description").contains("A user logs in"));
        assertEquals("GET", tool("get_model_detail", new JsonObject().put("id", "list-users").put("type", "api_request")).getString("method"));
        // An unknown id is answered with an error field naming the kind and the id, not with a
        // failed turn.
        assertEquals("Test case not found: nope", tool("get_model_detail", new JsonObject().put("id", "nope").put("type", "test_case")).getString("error"));
    }

    @Test
    void executeStepRunsTheStepAndGetTestContextShowsItMasked() throws InterruptedException {
        // Sends a GET first, so the context holds a response for the extract step to read.
        TestServer.runStep(contextId, TestServer.apiStep("GET", ApiTestServer.BASE + "/json", null, "application/json"));
        // Step fields use hyphenated keys; the tool runs api-extract-node on the stored response
        // and saves $.name into the variable who.
        JsonObject result = tool("execute_step", new JsonObject().put("action-id", "api-extract-node")
                .put("sub-action-id", "api-extract-node-on-response").put("object", "$.name").put("test-data", "who"));
        assertEquals("INFO", result.getString("result"));
        assertEquals("Set `who` to value `Ann`", result.getString("message"));

        // The /json response carries this value in its x-token header (ApiActionsTest reads it
        // there), so it is registered as a secret before the context is read.
        Logger.getSecrets().add("abc123");
        JsonObject context = tool("get_test_context", new JsonObject()).getJsonObject("testcontext");
        // variables comes back as an encoded JSON string, not as an object, so it is parsed a
        // second time.
        assertEquals("Ann", new JsonObject(context.getString("variables")).getString("who"));
        assertTrue(context.getString("apiResponses").contains("/json"));
        // The secret must not appear in the returned API responses, although the stored /json
        // response contains it.
        assertFalse(context.getString("apiResponses").contains("abc123"));
    }

    @Test
    void loadInstructionsLoadsKnownTypesAndRefusesAnUnknownOne() throws InterruptedException {
        // api_clt is a known instruction type; on success the result text begins with
        // "Instructions loaded".
        assertTrue(tool("load_instructions", new JsonObject().put("types", new JsonArray().add("api_clt")))
                .getString("result").startsWith("Instructions loaded"));
        // An unknown type is answered in an error field that lists the rejected types as a JSON
        // array.
        assertEquals("Unknown type(s): [\"gui\"]", tool("load_instructions", new JsonObject().put("types", new JsonArray().add("gui"))).getString("error"));
    }

    @Test
    void agentDocumentationEditsTheProjectsDocumentationFile() throws InterruptedException {
        // write sets the file to three lines: "# Flows", "login page", "search page".
        tool("agent_documentation", new JsonObject().put("action", "write").put("content", "# Flows\nlogin page\nsearch page"));
        tool("agent_documentation", new JsonObject().put("action", "append").put("content", "cart page"));
        tool("agent_documentation", new JsonObject().put("action", "replace").put("fromLine", 2).put("toLine", 2).put("content", "login form"));
        tool("agent_documentation", new JsonObject().put("action", "delete").put("fromLine", 3).put("toLine", 3));
        JsonObject search = tool("agent_documentation", new JsonObject().put("action", "search").put("keywords", new JsonArray().add("cart")));
        assertEquals(new JsonArray().add(3), search.getJsonObject("matches").getJsonArray("cart"));
        String read = tool("agent_documentation", new JsonObject().put("action", "read").put("fromLine", 1).put("toLine", 3)).encode();
        assertTrue(read.contains("login form") && read.contains("cart page") && !read.contains("search page"), read);
        // The edits are kept in a markdown file under the project's documentation/memory folder.
        assertTrue(Files.exists(TestServer.projectLocation(projectId).resolve("documentation/memory/agent-documentation.md")));
    }

    @Test
    void supportDocumentationSearchesAndReadsOnlyArticlesOfTheSite() throws InterruptedException {
        JsonObject found = tool("support_documentation", new JsonObject().put("action", "search").put("query", "proxy"));
        assertEquals(1, found.getInteger("count"));
        // The read below uses this URL, so search results must carry a URL that read accepts.
        String url = found.getJsonArray("results").getJsonObject(0).getString("url");
        JsonObject article = tool("support_documentation", new JsonObject().put("action", "read").put("url", url));
        // The title comes from the article's HTML; both its title and its h1 say "Proxy settings".
        assertEquals("Proxy settings", article.getString("title"));
        // The nav menu text is left out of the returned content.
        assertFalse(article.getString("content").contains("menu"));
        // A URL that does not belong to the served site is answered with an error key.
        assertTrue(tool("support_documentation", new JsonObject().put("action", "read").put("url", "http://localhost:1/x"))
                .containsKey("error"));
    }

    @Test
    void emitStepTableAndAskQuestionsAcknowledge() throws InterruptedException {
        // Both tools answer status ok, even for an empty steps or questions list.
        assertEquals("ok", tool("emit_step_table", new JsonObject().put("steps", new JsonArray())).getString("status"));
        assertEquals("ok", tool("ask_questions", new JsonObject().put("questions", new JsonArray())).getString("status"));
    }
}
