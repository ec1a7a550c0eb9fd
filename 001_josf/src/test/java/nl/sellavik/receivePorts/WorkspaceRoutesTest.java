/*
 * Tests the workspace HTTP routes against the shared test server. They create projects from a body
 * or by cloning a local Git repository, classify a folder through the prospect route, and update
 * and delete projects. Results are checked both through the GET workspace listing and through the
 * files written under the project location. The last test corrupts workspace.json on disk and
 * restores it in a finally block, because every test shares the same home folder.
 */
package nl.sellavik.receivePorts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import josf.storage.workspace.WorkspaceController;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import webApp.TestServer;

class WorkspaceRoutesTest {

    /**
     * Looks up a project by id in the workspace listing, returning null when it is not listed; the
     * delete test relies on that null.
     */
    static JsonObject project(String projectId) {
        JsonArray projects = new JsonObject(TestServer.send("GET", "/api/workspace", null).body()).getJsonArray("projects");
        return projects.stream().map(JsonObject.class::cast).filter(p -> projectId.equals(p.getString("id"))).findFirst().orElse(null);
    }

    static JsonObject prospect(String path) {
        // The path is URL-encoded, so separators and spaces reach the route as one query value.
        return new JsonObject(TestServer.send("GET", "/api/workspace/prospect?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8), null).body());
    }

    @Test
    void createsAProjectWithItsSettingsAndProjectFiles() throws Exception {
        Path location = TestServer.HOME.resolve("created");
        // This body nests name and location under project and carries a proxy section. The
        // assertions expect the proxy to land in settings.json under
        // securitySettings.proxySettings.
        JsonObject body = new JsonObject().put("projectType", "WEB_AUTOMATION")
                .put("project", new JsonObject().put("name", "Created").put("location", location.toString()))
                .put("proxy", new JsonObject().put("isEnabled", true).put("host", "localhost").put("port", 3128));
        JsonObject created = new JsonObject(TestServer.send("POST", "/api/workspace/projects", body.encode()).body());

        JsonObject settings = new JsonObject(Files.readString(location.resolve("settings.json")));
        assertEquals("WEB_AUTOMATION", settings.getString("projectType"));
        assertEquals("localhost", settings.getJsonObject("securitySettings").getJsonObject("proxySettings").getString("host"));
        // A new project's project.json is expected to start at version 1.0.0.
        assertEquals("1.0.0", new JsonObject(Files.readString(location.resolve("project.json"))).getString("projectVersion"));
        assertEquals("Created", project(created.getString("id")).getString("name"));
    }

    @Test
    void createsAProjectByCloningAGitRepository() throws Exception {
        // A throwaway repository with one commit on main serves as the remote; it is reached
        // through its file URI.
        Path remote = Files.createTempDirectory("remote");
        try (Git git = Git.init().setDirectory(remote.toFile()).setInitialBranch("main").call()) {
            Files.writeString(remote.resolve("testcases.md"), "cloned");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").setAuthor("a", "a@example.com").setCommitter("a", "a@example.com").call();
        }
        Path location = TestServer.HOME.resolve("cloned");
        // Unlike the create body above, this one is flat and names a remote through
        // versionControlSettings, which selects the clone case.
        JsonObject body = new JsonObject().put("name", "Cloned").put("location", location.toString())
                .put("versionControlSettings", new JsonObject().put("remoteUrl", remote.toUri().toString())
                        .put("alias", "Tester").put("emailAddress", "tester@example.com"));
        assertEquals(200, TestServer.send("POST", "/api/workspace/projects", body.encode()).statusCode());

        assertEquals("cloned", Files.readString(location.resolve("testcases.md")));
        assertTrue(Files.exists(location.resolve("settings.json")));
        try (Git clone = Git.open(location.toFile())) {
            assertEquals("main", clone.getRepository().getBranch());
            // The alias given in the body is expected as user.name in the clone's own Git config.
            assertEquals("Tester", clone.getRepository().getConfig().getString("user", null, "name"));
        }
    }

    @Test
    void prospectTellsAnEmptyFolderFromAProjectAndRefusesAnInvalidPath() throws Exception {
        JsonObject empty = prospect(Files.createTempDirectory("empty").toString());
        assertTrue(empty.getBoolean("exists") && empty.getBoolean("empty"));
        assertFalse(empty.getBoolean("project"));

        String projectId = TestServer.createProject("prospect");
        JsonObject project = prospect(TestServer.projectLocation(projectId).toString());
        assertTrue(project.getBoolean("project") && project.getBoolean("inWorkspace"));

        // a%00b decodes to a path with a NUL character, which the route refuses with 422.
        assertEquals(422, TestServer.send("GET", "/api/workspace/prospect?path=a%00b", null).statusCode());
    }

    @Test
    void storesRenameAiSettingsVersionAndDescriptionAndRemovesTheProject() throws Exception {
        String projectId = TestServer.createProject("update");
        Path location = TestServer.projectLocation(projectId);

        JsonObject renamed = new JsonObject().put("id", projectId).put("name", "Renamed").put("location", location.toString());
        assertEquals(204, TestServer.send("PUT", "/api/workspace/projects", renamed.encode()).statusCode());
        JsonArray ai = new JsonArray().add(new JsonObject().put("platform", "local_ollama").put("modelName", "m").put("connectionString", "http://localhost:1"));
        assertEquals(204, TestServer.send("PUT", "/api/workspace/ai-settings", ai.encode(), "project-id", projectId).statusCode());
        Files.writeString(location.resolve("project.json"), "{\"projectVersion\":\"0.1\"}");
        assertEquals(204, TestServer.send("PUT", "/api/workspace/projects/" + projectId + "/version", null).statusCode());
        assertEquals(204, TestServer.send("PUT", "/api/workspace/description", "A project", "project-id", projectId).statusCode());

        JsonObject stored = project(projectId);
        assertEquals("Renamed", stored.getString("name"));
        JsonObject settings = stored.getJsonArray("aiSettings").getJsonObject(0);
        assertEquals("local_ollama", settings.getString("platform"));
        assertFalse(settings.getString("id").isBlank());
        assertEquals("1.0.0", stored.getString("version"));
        assertEquals("A project", stored.getString("description"));

        // An unknown project id on the version route gives 400.
        assertEquals(400, TestServer.send("PUT", "/api/workspace/projects/unknown/version", null).statusCode());
        assertEquals(204, TestServer.send("DELETE", "/api/workspace/projects/" + projectId, null).statusCode());
        assertEquals(null, project(projectId));
    }

    @Test
    void aWorkspaceFileThatCannotBeParsedFailsTheReadAndIsLeftAsItIs() throws Exception {
        // The first GET makes sure workspace.json exists before it is read and saved.
        assertEquals(200, TestServer.send("GET", "/api/workspace", null).statusCode());
        Path file = TestServer.HOME.resolve("josf-projects/workspace.json");
        String saved = Files.readString(file);
        try {
            // Truncated JSON that cannot be parsed. The finally block restores the saved text so
            // later tests on the shared home still see a valid workspace.
            Files.writeString(file, "{\"projects\": [");
            assertThrows(UncheckedIOException.class, () -> new WorkspaceController().read());
            assertEquals(500, TestServer.send("GET", "/api/workspace", null).statusCode());
            // A failed read must leave the file byte for byte as it was, not rewrite or reset it.
            assertEquals("{\"projects\": [", Files.readString(file));
        } finally {
            Files.writeString(file, saved);
        }
    }
}
