/*
 * Declares a model-facing tool whose substance is its input schema. The model describes a titled
 * group of JOSF test steps as tool-call arguments, and execute only acknowledges the call. Each
 * step must match one of three shapes: a raw action step, a reference to a page action, or a
 * reference to an API request. The description asks for one call per group, so several groups
 * arrive as a sequence of calls.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

public class EmitStepTableTool implements GPTTool {

	/**
	 * getName returns this string unchanged, and the model addresses the tool by it.
	 */
	public static final String TOOL_NAME = "emit_step_table";

	@Override
	public String getName() {
		return TOOL_NAME;
	}

	@Override
	public String getDescription() {
		// The text forbids <JOSF-message> tags, which pushes all structured step output into this
		// tool's arguments rather than free text.
		return "Emit one logical group of JOSF test steps to the user. "
				+ "Call this tool once per logical group of related steps. "
				+ "For multiple groups, call this tool multiple times in sequence. "
				+ "Do NOT generate <JOSF-message> tags — use this tool exclusively for all structured step output.";
	}

	/**
	 * sub-action-id is required in the raw step shape yet has no minLength. The schema's own
	 * description fixes an empty string as the value for actions without variants.
	 */
	@Override
	public JsonObject getInputSchema() {
		// Under oneOf, each step must match exactly one branch. The raw branch requires action-id
		// and, through additionalProperties false, forbids step-type. The two reference branches
		// are told apart by the const value of step-type: page-action or api-request. Option and
		// parameter values may be string, number, boolean or null. Under JSON Schema rules,
		// maxLength on those values constrains only the string case.
		return new JsonObject("""
				{
				  "type": "object",
				  "additionalProperties": false,
				  "required": ["title", "steps"],
				  "properties": {
				    "title": {
				      "type": "string",
				      "description": "An instructive title describing what this group of steps does",
				      "minLength": 1,
				      "maxLength": 250
				    },
				    "steps": {
				      "type": "array",
				      "minItems": 1,
				      "items": {
				        "type": "object",
				        "oneOf": [
				          {
				            "description": "A raw JOSF action step",
				            "additionalProperties": false,
				            "required": ["action-id", "sub-action-id", "object", "description"],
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
				              "description": {
				                "type": "string",
				                "description": "Human-readable description of this step",
				                "minLength": 1,
				                "maxLength": 2000
				              },
				              "options": {
				                "type": "array",
				                "description": "Action-specific options. Value type MUST match the option declared type: boolean for boolean options, integer for integer options, string for string options.",
				                "items": {
				                  "type": "object",
				                  "additionalProperties": false,
				                  "required": ["name", "value"],
				                  "properties": {
				                    "name": { "type": "string", "minLength": 1, "maxLength": 200 },
				                    "value": { "type": ["string", "number", "boolean", "null"], "maxLength": 5000 }
				                  }
				                }
				              },
				              "test-data": {
				                "type": "string",
				                "description": "Test data value. May contain JOSF functions like ${today()}, ${random.finance.iban()}, etc.",
				                "maxLength": 5000
				              },
				              "object": {
				                "type": "string",
				                "description": "Element locator (UI: id=..., xpath=..., cssSelector=...) or field path (API: $.field)",
				                "maxLength": 5000
				              }
				            }
				          },
				          {
				            "description": "A reference to an existing JOSF page action",
				            "additionalProperties": false,
				            "required": ["step-type", "referenceId", "description"],
				            "properties": {
				              "step-type": { "type": "string", "const": "page-action" },
				              "referenceId": { "type": "string", "minLength": 1, "maxLength": 200 },
				              "description": { "type": "string", "minLength": 1, "maxLength": 2000 },
				              "inputParameters": {
				                "type": "array",
				                "items": {
				                  "type": "object",
				                  "additionalProperties": false,
				                  "required": ["id", "value"],
				                  "properties": {
				                    "id": { "type": "string", "minLength": 1, "maxLength": 200 },
				                    "value": { "type": ["string", "number", "boolean", "null"], "maxLength": 5000 }
				                  }
				                }
				              }
				            }
				          },
				          {
				            "description": "A reference to an existing JOSF API request",
				            "additionalProperties": false,
				            "required": ["step-type", "referenceId", "description"],
				            "properties": {
				              "step-type": { "type": "string", "const": "api-request" },
				              "referenceId": { "type": "string", "minLength": 1, "maxLength": 200 },
				              "description": { "type": "string", "minLength": 1, "maxLength": 2000 },
				              "inputParameters": {
				                "type": "array",
				                "items": {
				                  "type": "object",
				                  "additionalProperties": false,
				                  "required": ["id", "value"],
				                  "properties": {
				                    "id": { "type": "string", "minLength": 1, "maxLength": 200 },
				                    "value": { "type": ["string", "number", "boolean", "null"], "maxLength": 5000 }
				                  }
				                }
				              }
				            }
				          }
				        ]
				      }
				    }
				  }
				}
				""");
	}

	/**
	 * Both input and projectId are ignored, and every call gets the same acknowledgement. Nothing
	 * here stores, checks or forwards the steps.
	 */
	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		return new JsonObject().put("status", "ok");
	}
}
