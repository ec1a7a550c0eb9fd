/*
 * Checks the API step and each API extract, cookie and verify action, run through TestServer
 * against the local ApiTestServer. contextAfter opens a fresh context and sends one request: a GET
 * when there is no body, otherwise a POST. It adds an X-Trace header so that the request-side
 * actions have a sent header to read. Later actions in that context read either the stored
 * response or the sent request. The /json, /echo and /xml endpoints supply the bodies, headers and
 * cookies the expected messages rely on.
 */
package nl.sellavik.receivePorts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import actions.extraction.ExtractNode;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import josf.action.ActionObject;
import josf.action.Status;
import josf.locators.XPathLocator;

import org.junit.jupiter.api.Test;

import webApp.ApiTestServer;
import webApp.Starter;
import webApp.TestServer;

/** The API step and each API action, through the runner, on the response and on the sent request. */
class ApiActionsTest {

    /**
     * Request body for the request-side checks: one nested name and a two-element tags array.
     */
    static final String JSON_BODY = "{\"user\":{\"name\":\"Bob\"},\"tags\":[\"a\",\"b\"]}";

    static String contextAfter(String path, String body, String contentType) {
        String context = TestServer.createContext(null);
        JsonObject step = TestServer.apiStep(body == null ? "GET" : "POST", ApiTestServer.BASE + path, body, contentType);
        // The header value includes literal quote marks; reading X-TRACE later gives t-1 without
        // them.
        step.getJsonObject("apiAction").getJsonObject("sentRequest").getJsonArray("headers")
                .add(new JsonObject().put("key", "X-Trace").put("value", "\"t-1\""));
        JsonObject sent = TestServer.runStep(context, step);
        // Stops the test at once if the request step itself did not succeed.
        assertEquals("INFO", sent.getString("result"), sent.encode());
        return context;
    }

    /**
     * object is the path, header or cookie name the action works on, and data names the buffer, or
     * has the form name=header for header actions.
     */
    static JsonObject run(String context, String actionId, String subActionId, String object, String data) {
        return TestServer.runStep(context, TestServer.webStep(actionId, subActionId, object, data));
    }

    static String buffer(String context, String name) {
        // The buffer's value, read back through an echo request that embeds it.
        return TestServer.runStep(context, TestServer.apiStep("POST", ApiTestServer.BASE + "/echo", "${" + name + "}", "text/plain"))
                .getJsonObject("apiAction").getJsonObject("response").getJsonObject("body").getString("content");
    }

    @Test
    void apiStepStoresTheResponseWithHeadersAndCookies() {
        String context = TestServer.createContext(null);
        JsonObject step = TestServer.runStep(context, TestServer.apiStep("GET", ApiTestServer.BASE + "/json", null, "application/json"));
        JsonObject response = step.getJsonObject("apiAction").getJsonObject("response");
        // /json answers 200, a body containing the name value, and two cookies.
        assertEquals(200, response.getInteger("statusCode"));
        assertTrue(response.getJsonObject("body").getString("content").contains("Ann"));
        assertEquals(2, response.getJsonArray("cookies").size());

        JsonObject failed = TestServer.runStep(context, TestServer.apiStep("GET", "http://localhost:1/nothing", null, "text/plain"));
        // An unreachable address is answered with ERROR, not with the FAIL of a check that did not
        // match.
        assertEquals("ERROR", failed.getString("result"));
    }

    @Test
    void extractNodeReadsJsonAndXmlAndFailsOnAMissingNode() {
        String context = contextAfter("/json", null, "application/json");
        // The on-response sub-action reads $.name from the /json body.
        assertEquals("Set `n` to value `Ann`", run(context, "api-extract-node", "api-extract-node-on-response", "$.name", "n").getString("message"));
        // An empty sub-action also reads the response; several matches are stored as a
        // pretty-printed JSON array.
        assertTrue(run(context, "api-extract-node", "", "$.items[*].id", "ids").getString("message").contains("[ 1, 2, 3 ]"));
        JsonObject missing = run(context, "api-extract-node", "", "$.missing", "m");
        assertEquals("FAIL", missing.getString("result"));
        // A path with no match is a FAIL whose message quotes the path.
        assertEquals("Node not found with path `$.missing`", missing.getString("message"));
        XPathLocator invalidPath = new XPathLocator();
        invalidPath.setStrategyLocation("$[?(@.name");
        // A path that cannot be parsed is run directly on ExtractNode, with the context from
        // Starter.contextMap, and gives ERROR rather than the FAIL of a missing node.
        assertEquals(Status.ERROR, new ExtractNode().setUp(Starter.contextMap.get(context), "", "p",
                new ActionObject("$[?(@.name", invalidPath), null).execute().getStatus());

        String onRequest = contextAfter("/echo", JSON_BODY, "application/json");
        // The on-request sub-action reads the body that was sent, not the one received.
        assertEquals("Set `r` to value `Bob`", run(onRequest, "api-extract-node", "api-extract-node-on-request", "$.user.name", "r").getString("message"));

        String xml = contextAfter("/xml", null, "application/xml");
        // An XML response is read with XPath; /order/total is 2.
        assertEquals("Set `t` to value `2`", run(xml, "api-extract-node", "", "/order/total", "t").getString("message"));
        JsonObject noMatch = run(xml, "api-extract-node", "", "//item[@id='9']", "x");
        // An XPath with no match fails with the same message as a JSON path.
        assertEquals("FAIL", noMatch.getString("result"));
        assertEquals("Node not found with path `//item[@id='9']`", noMatch.getString("message"));
    }

    @Test
    void apiStepSendsAndKeepsItsRequestWithBuffersTranslated() {
        String context = contextAfter("/echo", "trace-K0", "text/plain");
        // An empty path stores the whole plain-text body, trace-K0, in t.
        run(context, "api-extract-node", "", "", "t");
        // ${t} appears in the query string, the body, a header and a cookie, to show each is
        // translated before sending.
        JsonObject step = TestServer.apiStep("POST", ApiTestServer.BASE + "/echo?ref=${t}", "{\"order\":{\"ref\":\"${t}\"}}", "application/json");
        JsonObject request = step.getJsonObject("apiAction").getJsonObject("sentRequest");
        request.getJsonArray("headers").add(new JsonObject().put("key", "X-Ref").put("value", "${t}"));
        request.put("cookies", new JsonArray().add(new JsonObject().put("name", "ref").put("value", "${t}")));
        JsonObject sent = TestServer.runStep(context, step);
        // The message shows the URL with the buffer already replaced.
        assertEquals("POST " + ApiTestServer.BASE + "/echo?ref=trace-K0 answered HTTP 200", sent.getString("message"));
        // The echo endpoint answers with the received cookie in its X-Cookie header, so the sent
        // cookie was translated too.
        assertEquals("Set `c` to value `ref=trace-K0`", run(context, "api-extract-header-from-response", "", null, "c=X-Cookie").getString("message"));
        // The stored sent headers keep the translated value, not ${t}.
        assertEquals("Set `h` to value `trace-K0`", run(context, "api-extract-header-from-request", "", null, "h=X-Ref").getString("message"));
        // The stored sent body is the translated one.
        assertEquals("Set `r` to value `trace-K0`", run(context, "api-extract-node", "api-extract-node-on-request", "$.order.ref", "r").getString("message"));
    }

    @Test
    void extractNodeCountCountsJsonAndXmlMatches() {
        String context = contextAfter("/json", null, "application/json");
        assertEquals("Set `c` to value `3`", run(context, "api-extract-node-count", "api-extract-node-count-on-response", "$.items[*]", "c").getString("message"));
        // With no match the count step stores 0 instead of failing, unlike api-extract-node.
        assertEquals("Set `c` to value `0`", run(context, "api-extract-node-count", "", "$.none[*]", "c").getString("message"));
        String onRequest = contextAfter("/echo", JSON_BODY, "application/json");
        assertEquals("Set `c` to value `2`", run(onRequest, "api-extract-node-count", "api-extract-node-count-on-request", "$.tags[*]", "c").getString("message"));
        String xml = contextAfter("/xml", null, "application/xml");
        // Counting an XPath works the same way: two item elements.
        assertEquals("Set `c` to value `2`", run(xml, "api-extract-node-count", "", "//item", "c").getString("message"));
    }

    @Test
    void extractHeaderFromResponseStripsQuotesAndFailsOnAMissingHeader() {
        String context = contextAfter("/json", null, "application/json");
        // The lowercase x-token still finds the header, and the stored value has no quote marks.
        assertEquals("Set `tok` to value `abc123`", run(context, "api-extract-header-from-response", "", null, "tok=x-token").getString("message"));
        // Reading the buffer back through /echo confirms the stored value, not just the message.
        assertEquals("abc123", buffer(context, "tok"));
        JsonObject missing = run(context, "api-extract-header-from-response", "", null, "h=X-Missing");
        assertEquals("FAIL", missing.getString("result"));
        // A missing header fails with a message naming the header.
        assertEquals("Header `X-Missing` not found in response headers", missing.getString("message"));
    }

    @Test
    void extractHeaderFromRequestReadsTheSentHeaders() {
        String context = contextAfter("/json", null, "application/json");
        // Header names match regardless of case, and the quote marks of the sent value are
        // stripped.
        assertEquals("Set `trace` to value `t-1`", run(context, "api-extract-header-from-request", "", null, "trace=X-TRACE").getString("message"));
        // X-Token is only a response header, so reading it from the sent request fails.
        assertEquals("FAIL", run(context, "api-extract-header-from-request", "", null, "h=X-Token").getString("result"));
    }

    @Test
    void cookieSubActionsReadEachAttributeOfTheResponseOrRequestCookie() {
        String context = contextAfter("/json", null, "application/json");
        // One entry per cookie attribute of the SESSION cookie from /json; both the expiry-date
        // and max-age sub-actions report 3600.
        String[][] expected = {
                {"api-cookie-extract-value", "s1"}, {"api-cookie-extract-domain", "localhost"}, {"api-cookie-extract-path", "/app"},
                {"api-cookie-extract-expiry-date", "3600"}, {"api-cookie-extract-max-age", "3600"},
                {"api-cookie-extract-http-only", "true"}, {"api-cookie-extract-secure", "true"}};
        for (String[] subAction : expected) {
            JsonObject step = run(context, "api-cookie", subAction[0], "SESSION", "b");
            // Cookie messages write the buffer and value without the backticks used by the other
            // actions.
            assertEquals("Set b to value " + subAction[1], step.getString("message"), subAction[0]);
        }
        JsonObject missing = run(context, "api-cookie", "api-cookie-extract-value", "nope", "b");
        assertEquals("FAIL", missing.getString("result"));
        // A missing cookie fails with a message naming it.
        assertEquals("Cookie nope not found in cookiejar", missing.getString("message"));

        String onRequest = TestServer.createContext(null);
        JsonObject step = TestServer.apiStep("GET", ApiTestServer.BASE + "/json", null, "application/json");
        step.getJsonObject("apiAction").getJsonObject("sentRequest").put("cookies", new JsonArray().add(new JsonObject().put("name", "lang").put("value", "nl")));
        TestServer.runStep(onRequest, step);
        JsonObject request = run(onRequest, "api-cookie", "api-cookie-extract-value", "lang", "b");
        // A cookie that exists only on the sent request is not found without the option, because
        // the default reads the response cookies.
        assertEquals("FAIL", request.getString("result"));
        JsonObject withOption = TestServer.webStep("api-cookie", "api-cookie-extract-value", "lang", "b");
        // The "On sent request" option makes the cookie action read the request's cookies instead.
        withOption.getJsonObject("webAction").put("options", new JsonArray().add(new JsonObject().put("name", "On sent request").put("value", true)));
        assertEquals("Set b to value nl", TestServer.runStep(onRequest, withOption).getString("message"));
    }

    @Test
    void verifyNodeNotPresentPassesFailsAndErrors() {
        String context = contextAfter("/echo", JSON_BODY, "application/json");
        // An absent path passes, a present one fails, on the response and on the request alike.
        assertEquals("PASS", run(context, "api-verify-node-not-present", "api-verify-node-not-present-on-response", "$.absent", "").getString("result"));
        assertEquals("FAIL", run(context, "api-verify-node-not-present", "api-verify-node-not-present-on-response", "$.user", "").getString("result"));
        assertEquals("FAIL", run(context, "api-verify-node-not-present", "api-verify-node-not-present-on-request", "$.tags", "").getString("result"));
        // An empty path is answered with ERROR, not with PASS or FAIL.
        assertEquals("ERROR", run(context, "api-verify-node-not-present", "", "", "").getString("result"));

        String xml = contextAfter("/xml", null, "application/xml");
        // XPath works the same way: //item exists, so the check fails; //price does not, so it
        // passes.
        assertEquals("FAIL", run(xml, "api-verify-node-not-present", "", "//item", "").getString("result"));
        assertEquals("PASS", run(xml, "api-verify-node-not-present", "", "//price", "").getString("result"));
    }
}
