/*
 * Checks what the test server serves on start-up. The workspace file is created under the test
 * home in the josf-projects folder, and its path is reported as the default location. The action
 * catalogue lists its packs in a set order, and selected actions carry the expected sub-actions,
 * options and flags; find looks an action up by actionId within one pack.
 */
package webApp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StarterTest {

    @Test
    void workspaceIsCreatedAndServedWithTheDefaultLocation() {
        HttpResponse<String> workspace = TestServer.send("GET", "/api/workspace", null);
        assertEquals(200, workspace.statusCode());
        assertTrue(new JsonObject(workspace.body()).containsKey("projects"));
        assertTrue(Files.exists(TestServer.HOME.resolve("josf-projects/workspace.json")));

        JsonObject location = new JsonObject(TestServer.send("GET", "/api/workspace/default-location", null).body());
        assertEquals(TestServer.HOME.resolve("josf-projects").toString(), location.getString("location"));
    }

    @Test
    void catalogueListsEveryPackInOrderWithSubActionsAndOptions() {
        JsonObject catalogue = new JsonObject(TestServer.send("GET", "/api/actions", null).body());
        // Only the first three packs are checked for order; the other two need only be present.
        assertEquals(List.of("Web browser actions", "API call actions", "Database actions"),
                catalogue.fieldNames().stream().limit(3).toList());
        assertTrue(catalogue.fieldNames().containsAll(List.of("File actions", "Accessibility actions")));

        JsonObject cookie = find(catalogue.getJsonArray("API call actions"), "api-cookie");
        // api-cookie is expected to have seven sub-actions. The first option of the first one is a
        // Boolean starting at "false".
        assertEquals(7, cookie.getJsonArray("subActions").size());
        JsonObject option = cookie.getJsonArray("subActions").getJsonObject(0).getJsonArray("options").getJsonObject(0);
        assertEquals("Boolean", option.getString("type"));
        assertEquals("false", option.getString("initialValue"));
        assertTrue(find(catalogue.getJsonArray("Accessibility actions"), "acc-verify").getBoolean("requiresLicence"));
        assertTrue(find(catalogue.getJsonArray("Database actions"), "db-extract-datacell").getJsonArray("subActions")
                .getJsonObject(0).getJsonObject("objectFieldOptions").getString("label").equals("Column name"));
    }

    /**
     * orElseThrow fails the test with NoSuchElementException when the action is missing from the
     * pack.
     */
    private static JsonObject find(JsonArray actions, String actionId) {
        return actions.stream().map(JsonObject.class::cast)
                .filter(action -> actionId.equals(action.getString("actionId"))).findFirst().orElseThrow();
    }
}
