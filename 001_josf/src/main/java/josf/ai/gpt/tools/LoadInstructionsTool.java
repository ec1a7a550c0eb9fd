/*
 * Loads task-specific instruction prompts for the "ui" and/or "api_clt" automation types and
 * stores them on the chat context. execute first normalises the types argument. It then asks
 * PrePromptBuilder for one constraint prompt per type, keeps the non-blank ones and hands them to
 * setLoadedConstraintPrompts. When no types are given, or none yields any text, it returns an
 * error and does not touch the context.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.prompt.PrePromptBuilder;

public class LoadInstructionsTool implements GPTTool {

    /**
     * PrePromptBuilder reads this shared chat context, and execute writes the loaded prompts back
     * to it.
     */
    private final ChatContext context;

    public LoadInstructionsTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "load_instructions";
    }

    @Override
    public String getDescription() {
        return "Load the task-specific automation instructions. " +
                "Call this before generating any test steps. " +
                "Supported types: 'ui' (web/browser automation), 'api_clt' (API and CLT automation). " +
                "Pass one or both types depending on what the user wants to automate.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new JsonObject("""
                {
                  "type": "object",
                  "properties": {
                    "types": {
                      "type": "array",
                      "items": {
                        "type": "string",
                        "enum": ["ui", "api_clt"]
                      },
                      "minItems": 1,
                      "description": "The automation type(s) to load instructions for. Use 'ui' for browser/web automation, 'api_clt' for API and CLT automation."
                    }
                  },
                  "required": ["types"]
                }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        JsonArray types = toJsonArray(input.getValue("types"));
        // Null covers both a missing argument and a value that is neither an array nor a string.
        if (types == null || types.isEmpty()) return new JsonObject().put("error", "No types provided.");

        PrePromptBuilder builder = new PrePromptBuilder(context);
        List<String> loaded = new ArrayList<>();
        for (Object type : types) {
            String constraintPrompt = builder.buildConstraintPrompt(type.toString());
            // A type whose prompt is blank is dropped. For example, with ["ui","x"], if "x" yields
            // a blank prompt only the ui prompt is kept, yet the result message still lists both.
            if (!constraintPrompt.isBlank()) {
                loaded.add(constraintPrompt);
            }
        }

        if (loaded.isEmpty()) return new JsonObject().put("error", "Unknown type(s): " + types.encode());

        // This is reached only when at least one prompt was produced.
        context.setLoadedConstraintPrompts(loaded);

        return new JsonObject().put("result", "Instructions loaded for: " + types.encode() + ". You can now proceed with the automation task.");
    }

    /**
     * Arguments may arrive in array form or as text. A string starting with "[" is parsed as a
     * JSON array, which throws on malformed JSON, and any other string such as "ui" becomes
     * ["ui"].
     */
    private JsonArray toJsonArray(Object value) {
        if(value instanceof JsonArray arr) {
            return arr;
        } else if(value instanceof String s) {
            String trimmed = s.trim();
            if(trimmed.startsWith("[")) {
                return new JsonArray(trimmed);
            }
            return new JsonArray().add(trimmed);
        }
        // Numbers, objects and a missing value all give null, which execute reports as no types
        // provided.
        return null;
    }
}
