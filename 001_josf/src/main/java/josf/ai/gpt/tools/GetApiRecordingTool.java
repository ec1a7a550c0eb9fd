package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

/**
 * Frontend tool that retrieves an API recording for a given host from the
 * frontend's sessionStorage. The frontend is responsible for executing this
 * tool by reading the value associated with key "recording_{hostId}" and
 * returning it as the tool output.
 */
public class GetApiRecordingTool implements GPTTool {

	public static final String TOOL_NAME = "get_api_recording";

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
		return "Retrieves an API recording for a specific host from the frontend's sessionStorage. "
				+ "Returns the value of 'recording_{hostId}' from sessionStorage. "
				+ "Use this to access recorded API traffic for a host when generating or validating mock steps.";
	}

	@Override
	public JsonObject getInputSchema() {
		return new JsonObject("""
				{
				  "type": "object",
				  "additionalProperties": false,
				  "required": ["host_id"],
				  "properties": {
				    "host_id": {
				      "type": "string",
				      "description": "The ID of the API host whose recording should be retrieved.",
				      "minLength": 1,
				      "maxLength": 200
				    }
				  }
				}
				""");
	}

	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		// This is reached only if the backend calls the tool directly. It returns an error instead
		// of a recording.
		return new JsonObject().put("error", "This tool must be executed by the frontend");
	}
}
