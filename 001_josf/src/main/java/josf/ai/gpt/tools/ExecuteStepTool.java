/*
 * Runs one JOSF action step against the live test session. It turns the model's tool arguments
 * into a webAction payload and sends that over HTTP to a local JOSF action endpoint. The
 * ChatContext given at construction supplies the test context id that ties each step to the
 * session. The response is cut down to result, message and, when present, executionTimeMs.
 * Failures during the HTTP call or the parsing of the response come back as an error object rather
 * than an exception.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import josf.ai.gpt.models.ChatContext;
import josf.util.Logger;

import webApp.Starter;

/**
 * Tool that executes a single JOSF web action step within the active test session.
 * The model can invoke this tool to perform UI interactions or verifications whenever
 * an action step is needed. The tool returns a summary of the result (PASS, FAIL, ERROR)
 * and any message produced by the action.
 */
public class ExecuteStepTool implements GPTTool {

	public static final String TOOL_NAME = "execute_step";

	/**
	 * The context is read on each execute, so the test context id is taken at call time rather
	 * than at construction.
	 */
	private final ChatContext context;

	private final Logger LOG = Logger.getLogger(ExecuteStepTool.class.getName());

	public ExecuteStepTool(ChatContext context) {
		this.context = context;
	}

	@Override
	public String getName() {
		return TOOL_NAME;
	}

	@Override
	public String getDescription() {
		return "Execute a single JOSF web action step immediately in the active test session. "
				+ "Use this tool to perform UI interactions or verifications on the live browser. "
				+ "Returns the execution result (PASS, FAIL, ERROR) and any message from the action.";
	}

	@Override
	public JsonObject getInputSchema() {
		return new JsonObject("""
				{
				  "type": "object",
				  "additionalProperties": false,
				  "required": ["action-id", "sub-action-id", "object"],
				  "properties": {
				    "action-id": {
				      "type": "string",
				      "description": "The actionId from the JOSF action catalog",
				      "minLength": 1,
				      "maxLength": 200
				    },
				    "sub-action-id": {
				      "type": "string",
				      "description": "The subActionId variant of the action. Empty string when the action has no subActions.",
				      "maxLength": 200
				    },
				    "object": {
				      "type": "string",
				      "description": "Element locator (id=..., xpath=..., cssSelector=...) or field path ($.field)",
				      "maxLength": 5000
				    },
				    "test-data": {
				      "type": "string",
				      "description": "Test data value. IMPORTANT: always store dynamic values in a named variable first (using a set/store step), then reference them here as ${variableName}. Only use a literal value for truly static constants. May also use JOSF functions like ${today()}, ${random.finance.iban()}, etc.",
				      "maxLength": 5000
				    },
				    "options": {
				      "type": "array",
				      "description": "Action-specific options.",
				      "items": {
				        "type": "object",
				        "additionalProperties": false,
				        "required": ["name", "value"],
				        "properties": {
				          "name": { "type": "string", "minLength": 1, "maxLength": 200 },
				          "value": { "type": ["string", "number", "boolean", "null"], "maxLength": 5000 }
				        }
				      }
				    }
				  }
				}
				""");
	}

	/**
	 * Optional string fields default to empty strings. options is sent only when it is a JSON
	 * array; any other value, or none, sends an empty array.
	 */
	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		// Build the test-object part of the payload
		JsonObject testObject = new JsonObject()
				.put("type", "raw")
				.put("object", input.getString("object", ""));

		// Build the test-data part
		JsonObject testdata = new JsonObject()
				.put("data", input.getString("test-data", ""));

		// Build the webAction payload
		JsonObject webAction = new JsonObject()
				.put("actionId", input.getString("action-id"))
				.put("subActionId", input.getString("sub-action-id", ""))
				.put("object", testObject)
				.put("testdata", testdata)
				.put("options", input.getValue("options") instanceof JsonArray
						? input.getJsonArray("options")
						: new JsonArray());

		// Build the request body
		JsonObject body = new JsonObject()
				.put("contextId", context.getTestContextId())
				.put("webAction", webAction);

		// Call the JOSF action endpoint
		String url = "http://localhost:" + Starter.josfPort + "/api/v2/action";
		// The target is a server on localhost at Starter.josfPort, reached with a PUT.
		try {
			// A new client is built for each call. Its 10-second limit covers only connecting,
			// while the 60-second request timeout below bounds the wait for the response.
			HttpClient client = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(10))
					.build();

			// A null projectId is sent as an empty project-id header, because the header builder
			// rejects a null value.
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.header("Content-Type", "application/json")
					.header("project-id", projectId != null ? projectId : "")
					.PUT(HttpRequest.BodyPublishers.ofString(body.encode()))
					.timeout(Duration.ofSeconds(60))
					.build();

			// send blocks the calling thread until a response arrives or a timeout occurs. A
			// timeout surfaces as an exception, which the generic catch below handles.
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			// The status code is used only in this message. A non-blank body is parsed whatever
			// the status, so an error status with a JSON body is summarised just like a success.
			if (response.body() == null || response.body().isBlank()) {
				return new JsonObject().put("error", "Empty response from action endpoint (HTTP " + response.statusCode() + ")");
			}
			// A body that is not a JSON object throws here and becomes a "Step execution failed"
			// error.
			JsonObject full = new JsonObject(response.body());

			// Return only the summary fields relevant to the LLM
			JsonObject summary = new JsonObject()
					.put("result", full.getString("result", "UNKNOWN"))
					.put("message", full.getString("message", ""));
			// executionTimeMs is copied only when present, so the summary never carries a null
			// timing.
			if (full.containsKey("executionTimeMs")) {
				summary.put("executionTimeMs", full.getLong("executionTimeMs"));
			}

			return summary;
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets code further up this thread still see the
			// interruption after this method returns normally.
			Thread.currentThread().interrupt();
			return new JsonObject().put("error", "Step execution interrupted");
		} catch (Exception e) {
			// Any other failure, including a timeout or a refused connection, is logged and
			// returned as an error object.
			LOG.error("ExecuteStepTool: failed to execute step", e);
			return new JsonObject().put("error", "Step execution failed: " + e.getMessage());
		}
	}
}
