/*
 * Returns the full details of one stored model, which is a page action, a traditional test case or
 * an API request, given its id and type. execute dispatches on the type to a loader. Each loader
 * reads every model of that kind for the project, scans for the matching id and builds a summary
 * JsonObject. A model that is not found or fails to load comes back as an {"error": ...} object
 * rather than an exception, so the model can read what went wrong. An API request also needs its
 * resource, which supplies the path and the HTTP method.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import josf.ai.gpt.models.ChatContext;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.base.TraditionalTestCase;
import josf.model.pageObjects.PageAction;
import josf.model.pageObjects.PageActionVariable;
import josf.model.testStep.TestStep;

import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

public class GetModelDetailTool implements GPTTool {

    private final ChatContext context;

    public GetModelDetailTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "get_model_detail";
    }

    @Override
    public String getDescription() {
        return "Get the full details of a specific JOSF model by its id and type. " +
                "Use search_models first to find the correct id and type before calling this tool.";
    }

    @Override
    public JsonObject getInputSchema() {
        // resourceId is not in the required list. When it is absent, getApiRequestDetail falls
        // back to the request's own apiResourceId.
        return new JsonObject("""
                {
                  "type": "object",
                  "properties": {
                    "id": {
                      "type": "string",
                      "description": "The model id (request id for api_request type)"
                    },
                    "resourceId": {
                      "type": "string",
                      "description": "The resource id (required for api_request type)"
                    },
                    "type": {
                      "type": "string",
                      "enum": ["page_action", "test_case", "api_request"],
                      "description": "The model type"
                    }
                  },
                  "required": ["id", "type"]
                }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        String id = input.getString("id");
        String type = input.getString("type");

        return switch (type) {
            case "page_action" -> getPageActionDetail(projectId, id);
            case "test_case" -> getTestCaseDetail(projectId, id);
            case "api_request" -> getApiRequestDetail(projectId, id, input.getString("resourceId"));
            // Any other type, for example "foo", gives {"error":"Unknown model type: foo"}.
            default -> new JsonObject().put("error", "Unknown model type: " + type);
        };
    }

    private JsonObject getPageActionDetail(String projectId, String id) {
        try {
            // This takes two passes: the first finds the page object whose action list holds the
            // id, and the second picks that action out of the list. If ids repeat, the first page
            // object in readAllModels order wins, and so does the first matching action within it.
            PageAction action = PageObjectController.readAllModels(projectId).stream()
                    .filter(p -> p.getActionList().stream().anyMatch(a -> a.getId().equals(id)))
                    .findFirst()
                    .map(p -> p.getActionList().stream()
                            .filter(a -> a.getId().equals(id))
                            .findFirst()
                            .orElse(null))
                    .orElse(null);

            // Null means no page object had an action with this id.
            if (action == null) return new JsonObject().put("error", "Page action not found: " + id);

            return buildPageObjectSummary(action);
        } catch (Exception e) {
            // Every exception from loading or building ends up here; a null message renders as
            // "Failed to load page action: null".
            return new JsonObject().put("error", "Failed to load page action: " + e.getMessage());
        }
    }

    private JsonObject buildPageObjectSummary(PageAction action) {
        // Step descriptions are joined with no separator, so "Open page" and "Click login" become
        // "Open pageClick login".
        String stepsDescription = String.join("", action.getSteps().stream()
                .map(TestStep::getUserDescription)
                .toList());
        JsonObject actionJson = new JsonObject();
        actionJson.put("id", action.getId());
        actionJson.put("type", "pageAction");
        actionJson.put("title", action.getTitle());
        // Title, description and step text are folded into one string, and String.format renders
        // any null among them as "null".
        actionJson.put("description", String.format("action title: %s, action description: %s, steps description: %s", action.getTitle(), action.getDescription(), stepsDescription));
        List<PageActionVariable> variables = action.getVariableList();
        // inputParameters is added only when there are variables, so an action without variables
        // has no such key at all.
        if (variables != null  && !variables.isEmpty()) {
            JsonArray paramsJson = new JsonArray();
            variables.forEach(v -> paramsJson.add(
                    new JsonObject().put("name", v.getName()).put("id", v.getId())));
            actionJson.put("inputParameters", paramsJson);
        }
        return actionJson;
    }

    private JsonObject getTestCaseDetail(String projectId, String id) {
        try {
            // Models are compared by id in readAll order, and the first match is used.
            Optional<TraditionalTestCase> tc = TraditionalTestCaseRoutes.readAll(projectId).stream()
                    .filter(t -> id.equals(t.id))
                    .findFirst();

            if (tc.isEmpty()) return new JsonObject().put("error", "Test case not found: " + id);

            TraditionalTestCase testCase = tc.get();

            JsonObject testCaseJson = new JsonObject();
            testCaseJson.put("id", testCase.id);
            testCaseJson.put("type", "testCase");
            testCaseJson.put("title", testCase.title);
            // steps is an array, so it is wrapped in a list to stream it; a null array throws, and
            // the catch below reports the failure.
            String stepsDescription = String.join("", Arrays.asList(testCase.steps).stream()
                    .map(TestStep::getUserDescription)
                    .toList());
            testCaseJson.put("description", String.format("test case title: %s, test case description: %s, steps description: %s", testCase.title, testCase.description, stepsDescription));
            return testCaseJson;
        } catch (Exception e) {
            return new JsonObject().put("error", "Failed to load test case: " + e.getMessage());
        }
    }

    private JsonObject getApiRequestDetail(String projectId, String requestId, String resourceId) {
        try {
            Optional<Request> requestOpt = RequestRoutes.readAllModelsV3(projectId).stream()
                    .filter(r -> requestId.equals(r.id))
                    .findFirst();

            if (requestOpt.isEmpty()) return new JsonObject().put("error", "Request not found: " + requestId);

            Request request = requestOpt.get();

            // An explicit resourceId takes priority. For example, when it is omitted and the
            // request's apiResourceId is "r1", the resource "r1" is looked up.
            String resId = resourceId != null ? resourceId : request.apiResourceId;

            Optional<Resource> resourceOpt = ResourceRoutes.readAllModelsV3(projectId).stream()
                    .filter(r -> resId.equals(r.id))
                    .findFirst();

            // The error names the resource id that was actually searched, which may be the one
            // taken from the request.
            if (resourceOpt.isEmpty()) return new JsonObject().put("error", "Resource not found: " + resId);

            return buildRequestSummary(resourceOpt.get(), request);
        } catch (Exception e) {
            return new JsonObject().put("error", "Failed to load API request: " + e.getMessage());
        }
    }

    private JsonObject buildRequestSummary(Resource resource, Request request) {
        JsonObject requestJson = new JsonObject();
        requestJson.put("id", request.id);
        requestJson.put("type", "apiRequest");
        requestJson.put("title", request.title);
        requestJson.put("description", request.description);
        requestJson.put("path", resource.path);
        // The method is the enum constant's name, or null when the resource has no method.
        requestJson.put("method", resource.method != null ? resource.method.name() : null);

        // Post-request steps use TestStep.toString, not getUserDescription, and are joined with no
        // separator. The key is left out when there is no post condition or it has no steps.
        if (request.postCondition != null && request.postCondition.steps != null) {
            String stepsDescription = String.join("", Arrays.asList(request.postCondition.steps).stream()
                    .map(TestStep::toString)
                    .toList());
            requestJson.put("post-request-steps", stepsDescription);
        }

        // Input parameters follow the same rule as for page actions: the key is present only when
        // the variable list is non-empty.
        List<PageActionVariable> variables = request.getVariableList();
        if (variables != null && !variables.isEmpty()) {
            JsonArray paramsJson = new JsonArray();
            variables.forEach(v -> paramsJson.add(
                    new JsonObject().put("name", v.getName()).put("id", v.getId())));
            requestJson.put("inputParameters", paramsJson);
        }
        return requestJson;
    }
}
