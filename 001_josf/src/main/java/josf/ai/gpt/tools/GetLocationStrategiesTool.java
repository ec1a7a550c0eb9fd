/*
 * Declares a tool the model can call to learn the user's preferred order of element location
 * strategies, and marks it as a frontend tool. The server-side execute has no data to return, so
 * the answer has to come from the frontend.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

public class GetLocationStrategiesTool implements GPTTool {

    public static final String TOOL_NAME = "get_location_strategies";

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public boolean isFrontendTool() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Retrieves the user's preferred order of element location strategies. " +
                "Use this before generating steps that involve element locators, so the result respects " +
                "the user's preferred strategy order (e.g. id, cssSelector, xpath).";
    }

    @Override
    public JsonObject getInputSchema() {
        return new JsonObject("""
                {
                  "type": "object",
                  "additionalProperties": false,
                  "properties": {}
                }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // If this method is called, the model receives this error object instead of any strategy
        // order.
        return new JsonObject().put("error", "This tool must be executed by the frontend");
    }
}
