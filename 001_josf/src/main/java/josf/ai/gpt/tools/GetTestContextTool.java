/*
 * Hands the model a snapshot of the running test session: its variables, API and query responses,
 * accessibility reports and downloaded files. execute looks the session up in Starter.contextMap
 * by the chat context's test context id. Each part is JSON-encoded to a string, and the result is
 * nested under a single "testcontext" key. An unknown id puts an error object under that same key
 * instead.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import josf.ai.gpt.models.ChatContext;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.StringUtils;

import webApp.Starter;

public class GetTestContextTool implements GPTTool {

    /**
     * Only the test context id is read from this, and it is read on each execute call.
     */
    private final ChatContext context;

    public GetTestContextTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "get_test_context";
    }

    @Override
    public String getDescription() {
        // The rules about the last list item are stated to the model here; nothing in this class
        // enforces them.
        return """
                    Get the full test context.
                    Use get_test_context when you need to access to the current active variables, sent request/response pairs, active browser titles, accessibility reports, and downloaded files in the current test session. This is useful for debugging and for making decisions based on the full test context."
                    IMPORTANT:
                        - API validations, actions, and data extractions operate ONLY on the LAST item in apiResponses.
                        - Query validations and extractions operate ONLY on the LAST item in queryResponses.
                        - Accessibility checks operate ONLY on the LAST item in accessibilityReports.
                """;
    }

    @Override
    public JsonObject getInputSchema() {
        return new JsonObject("""
                {
                  "type": "object",
                  "properties": {}
                }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        JsonObject result = new JsonObject();
        // Both the success block and the not-found error come back under "testcontext", so the
        // caller always reads the same key.
        result.put("testcontext", buildTestContextBlock(context.getTestContextId()));
        return result;
    }

    private JsonObject buildTestContextBlock(String testContextId) {
        StringBuilder sb = new StringBuilder();

        TestContext ctx = Starter.contextMap.get(testContextId);
        if (ctx == null) {
            // For example, an unknown id "abc" gives {"error":"Test context id: abc (not found)"}.
            sb.append("Test context id: ").append(testContextId).append(" (not found)");
            return new JsonObject().put("error", sb.toString().trim());
        } else {
            JsonObject json = new JsonObject();
            // Each value is encoded to a JSON string first and secrets are then masked within that
            // text, so these fields are strings rather than nested objects.
            json.put("variables", StringUtils.obfuscateJsonStringSecret(Json.encode(ctx.getBuffers()), Logger.getSecrets()));
            json.put("apiResponses", StringUtils.obfuscateJsonStringSecret(Json.encode(ctx.getApiResponses()), Logger.getSecrets()));
            json.put("queryResponses", StringUtils.obfuscateJsonStringSecret(Json.encode(ctx.getQueryResponses()), Logger.getSecrets()));
            // Accessibility reports and downloaded files are encoded without secret masking,
            // unlike the three fields above.
            json.put("accessibilityReports", Json.encode(ctx.getAccessibilityReports()));
            json.put("downloadedFiles", Json.encode(ctx.getDownloadedFiles()));
            return json;
        }
    }
}
