/*
 * Defines the tool the model uses to put closed-ended questions to the user, each with answer
 * options shown as buttons. The schema carries the rules for the questions and options. The
 * server-side execute only acknowledges the call, and the answers are not produced here.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

public class QuestionTool implements GPTTool {

    /**
     * This is the name getName returns, exposed as a public constant.
     */
    public static final String TOOL_NAME = "ask_questions";

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        // The description asks for a single bundled call per response, but execute accepts each
        // call the same way.
        return "Ask the user one or more questions with predefined answer options. " +
                "The frontend renders each question with clickable buttons for each option. " +
                "Use this tool whenever you need a closed-ended response from the user. " +
                "Do NOT ask questions as plain text when closed answers are appropriate — use this tool instead. " +
                "IMPORTANT: call this tool at most ONCE per response. Bundle all questions into a single call.";
    }

    @Override
    public JsonObject getInputSchema() {
        // The schema sets these limits: at least one question, each with an id of 1 to 100
        // characters, question text of 1 to 1000 characters and at least two options. Each option
        // needs a value and a label of 1 to 200 characters and may have a description of up to
        // 500. additionalProperties false forbids extra keys at every object level.
        return new JsonObject("""
                {
                  "type": "object",
                  "additionalProperties": false,
                  "required": ["questions"],
                  "properties": {
                    "questions": {
                      "type": "array",
                      "minItems": 1,
                      "description": "One or more questions to present to the user.",
                      "items": {
                        "type": "object",
                        "additionalProperties": false,
                        "required": ["id", "question", "options"],
                        "properties": {
                          "id": {
                            "type": "string",
                            "description": "Unique identifier for this question within the tool call, used to correlate answers.",
                            "minLength": 1,
                            "maxLength": 100
                          },
                          "question": {
                            "type": "string",
                            "description": "The question text shown to the user.",
                            "minLength": 1,
                            "maxLength": 1000
                          },
                          "multiSelect": {
                            "type": "boolean",
                            "description": "When true, the user may select multiple options. Defaults to false.",
                            "default": false
                          },
                          "options": {
                            "type": "array",
                            "minItems": 2,
                            "description": "The answer options rendered as buttons.",
                            "items": {
                              "type": "object",
                              "additionalProperties": false,
                              "required": ["value", "label"],
                              "properties": {
                                "value": {
                                  "type": "string",
                                  "description": "Machine-readable value sent back as the answer.",
                                  "minLength": 1,
                                  "maxLength": 200
                                },
                                "label": {
                                  "type": "string",
                                  "description": "Human-readable button label shown to the user.",
                                  "minLength": 1,
                                  "maxLength": 200
                                },
                                "description": {
                                  "type": "string",
                                  "description": "Optional short explanation shown beneath the button label.",
                                  "maxLength": 500
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // Input and project id are ignored; the call always gets {"status":"ok"} as its result.
        return new JsonObject().put("status", "ok");
    }
}
