package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * The contract every model-callable tool implements: a name, a description, a JSON input schema
 * and an execute step.
 */
public interface GPTTool {

	String getName();

	String getDescription();

	JsonObject getInputSchema();

	/**
	 * The tools here report failures as a JSON object with an "error" key rather than throwing.
	 */
	JsonObject execute(JsonObject input, String projectId);

	/**
	 * Returns whether this tool must be executed by the frontend.
	 */
	default boolean isFrontendTool() {
		return false;
	}

	/**
	 * Returns the input schema enriched with a mandatory "subject" field.
	 * The "subject" is a brief, user-friendly explanation in the user's own
	 * language of what this specific action does and why. It is shown in the
	 * chat interface instead of the technical tool name so the user can follow
	 * the process without understanding the underlying tooling.
	 */
	default JsonObject getEnrichedInputSchema() {
		// The schema is copied so a tool that returns a shared schema instance is not changed by
		// the enrichment.
		JsonObject schema = getInputSchema().copy();
		JsonObject properties = schema.getJsonObject("properties", new JsonObject());

		properties.put("subject", new JsonObject()
				.put("type", "string")
				.put("description",
						"A brief, user-friendly explanation in the user's own language of what this action does and why. "
						+ "Shown in the chat interface instead of the technical tool name.")
				.put("minLength", 1)
				.put("maxLength", 300));

		// The properties object is put back because, when the schema had none, the default object
		// is not yet attached.
		schema.put("properties", properties);

		// Add "subject" to required list
		JsonArray required = schema.getJsonArray("required", new JsonArray()).copy();
		required.add("subject");
		schema.put("required", required);

		return schema;
	}
}
