/*
 * Lists the stored models that match keywords, covering page actions, traditional test cases and
 * API requests. Each result gives id, type, title and description, and a count is returned
 * alongside. execute picks the kinds to include from the optional types array and reads every
 * model of each kind for the project. It keeps a model when any keyword appears,
 * case-insensitively, in any of its searched fields. API requests are also matched on their
 * resource's path and HTTP method, looked up through a map of resources keyed by id. Results keep
 * a fixed order: page actions, then test cases, then requests.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.stream.Collectors;

import josf.ai.gpt.models.ChatContext;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.base.TraditionalTestCase;
import josf.model.pageObjects.PageAction;
import josf.model.pageObjects.PageObjectModel;

import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

public class SearchModelsTool implements GPTTool {

    private final ChatContext context;

    public SearchModelsTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "search_models";
    }

    @Override
    public String getDescription() {
        return "Search for available JOSF models by keyword. " +
                "Returns a list with id, type, title and description. " +
                "Omit or leave 'query' empty to retrieve all models of the requested type(s). " +
                "Use this to discover which models are relevant before fetching full details with get_model_detail.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new JsonObject("""
                {
                  "type": "object",
                  "properties": {
                    "query": {
                      "type": "string",
                      "description": "Keywords (space separated) to search in model titles and descriptions. Omit or leave empty to return all models."
                    },
                    "types": {
                      "type": "array",
                      "items": {
                        "type": "string",
                        "enum": ["page_action", "test_case", "api_request"]
                      },
                      "description": "Filter by model type (optional, defaults to all types)"
                    }
                  },
                  "required": []
                }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // The query is lowercased once here, and a missing query becomes "", which matches every
        // model.
        String query = input.getString("query", "").toLowerCase();
        JsonArray filterTypes = input.getJsonArray("types", null);

        JsonArray results = new JsonArray();

        // With no types filter all three kinds are searched. An empty array includes none of them
        // and returns {"results":[],"count":0}.
        boolean includePageActions = filterTypes == null || filterTypes.contains("page_action");
        boolean includeTestCases = filterTypes == null || filterTypes.contains("test_case");
        boolean includeApiRequests = filterTypes == null || filterTypes.contains("api_request");

        if (includePageActions) {
            // Actions from every page object are flattened into one list, in readAllModels order.
            for (PageObjectModel pom : PageObjectController.readAllModels(projectId)) {
                for (PageAction action : pom.getActionList()) {
                    if (matches(query, action.getTitle(), action.getDescription())) {
                        results.add(new JsonObject()
                                .put("id", action.getId())
                                .put("type", "page_action")
                                .put("title", action.getTitle())
                                .put("description", action.getDescription()));
                    }
                }
            }
        }

        if (includeTestCases) {
            for (TraditionalTestCase tc : TraditionalTestCaseRoutes.readAll(projectId)) {
                if (matches(query, tc.title, tc.description)) {
                    results.add(new JsonObject()
                            .put("id", tc.id)
                            .put("type", "test_case")
                            .put("title", tc.title)
                            .put("description", tc.description));
                }
            }
        }

        if (includeApiRequests) {
            // Collectors.toMap throws IllegalStateException if two resources share an id.
            Map<String, Resource> resourceMap = ResourceRoutes.readAllModelsV3(projectId).stream().collect(Collectors.toMap(r -> r.id, r -> r));
            for (Request request : RequestRoutes.readAllModelsV3(projectId)) {
                // A request whose resource is not found gets a null path and method, but can still
                // match on its title or description.
                Resource resource = resourceMap.get(request.apiResourceId);
                String path = resource != null ? resource.path : null;
                // The method is the enum name, for example "GET", so the query "get" matches every
                // GET request because both sides are lowercased.
                String method = resource != null && resource.method != null ? resource.method.name() : null;
                if (matches(query, request.title, request.description, path, method)) {
                    JsonObject entry = new JsonObject()
                            .put("id", request.id)
                            .put("resourceId", request.apiResourceId)
                            .put("type", "api_request")
                            .put("title", request.title)
                            .put("description", request.description);
                    // path and method are added only when the resource exists; resourceId is
                    // included either way.
                    if (resource != null) entry.put("path", resource.path).put("method", method);
                    results.add(entry);
                }
            }
        }

        // count always equals the number of entries in results.
        return new JsonObject().put("results", results).put("count", results.size());
    }

    /**
     * Any single keyword found in any single field is enough. For example, "login api" matches the
     * title "Login page" through "login" alone.
     */
    private boolean matches(String query, String... fields) {
        if (query.isEmpty()) return true;
        for (String field : fields) {
            // Keywords are split on runs of spaces, so " login" and "login  api" give no empty
            // keyword that would match everything.
            for (String q : query.trim().split("\\s+")) {
                // Null fields are skipped rather than failing the match.
                if (field != null && field.toLowerCase().contains(q.toLowerCase())) return true;
            }
        }
        // This is reached only when the query is non-empty and no keyword occurs in any non-null
        // field.
        return false;
    }
}
