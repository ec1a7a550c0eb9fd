/*
 * Tests the database routes, the database query step and the datacell and response-time actions
 * against a live MariaDB server. setUp recreates a people table with three known rows and writes a
 * connection file with id "local" into one shared project. Step tests run inside a context, so
 * values extracted by one step are seen by the next. connectionsOpen counts server connections to
 * check how contexts and the query route open and close pools.
 */
package nl.sellavik.receivePorts.databases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webApp.TestServer;

/** The database routes and the database step and actions, on the MariaDB server of the settings josf.test.db.*. */
class DatabaseRoutesTest {

    /**
     * Each setting falls back to a local default when the system property is not set.
     */
    static final String HOST = System.getProperty("josf.test.db.host", "127.0.0.1");
    static final String PORT = System.getProperty("josf.test.db.port", "3306");
    static final String NAME = System.getProperty("josf.test.db.name", "josf_test");
    static final String USER = System.getProperty("josf.test.db.user", "josf");
    static final String PASSWORD = System.getProperty("josf.test.db.password", "josf");

    /**
     * Set once in setUp and shared by every test, so all of them use the same database file.
     */
    static String projectId;

    @BeforeAll
    static void setUp() throws SQLException, IOException {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + NAME, USER, PASSWORD);
             Statement statement = connection.createStatement()) {
            // Dropping and recreating the table fixes the data for each run: rows 1, 2 and 3 named
            // Ann, Bob and Cas, in id order.
            statement.execute("DROP TABLE IF EXISTS people");
            statement.execute("CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(40))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO people (id, name) VALUES (?, ?)")) {
                String[] names = {"Ann", "Bob", "Cas"};
                for (int i = 0; i < names.length; i++) {
                    insert.setInt(1, i + 1);
                    insert.setString(2, names[i]);
                    insert.executeUpdate();
                }
            }
        }
        projectId = TestServer.createProject("databases");
        Path file = TestServer.projectLocation(projectId).resolve("databases/local.json");
        Files.createDirectories(file.getParent());
        // The id "local" is the databaseId that queryStep and the query route refer to.
        Files.writeString(file, config(PASSWORD).put("id", "local").encode());
    }

    /**
     * The connections MariaDB has open besides this one, read until they reach the expected number
     * (a negative one: until they stay the same for half a second), for five seconds at most.
     */
    static int connectionsOpen(int expected) throws SQLException, InterruptedException {
        // open starts at -1 and last at -2, so the first check never stops the loop. With expected
        // -1, reads of 5 then 5 make open equal to last, and the loop stops after one 500 ms wait.
        // With a positive target it reads until the count matches or ten reads are done. The last
        // count read is returned, so a failing assertEquals shows it.
        int open = -1;
        for (int i = 0, last = -2; i < 10 && open != (expected < 0 ? last : expected); i++) {
            last = open;
            Thread.sleep(i == 0 ? 0 : 500);
            try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + NAME, USER, PASSWORD);
                 Statement statement = connection.createStatement();
                 java.sql.ResultSet rows = statement.executeQuery("SHOW STATUS LIKE 'Threads_connected'")) {
                rows.next();
                // One is subtracted so the connection used for this check is not counted.
                open = rows.getInt(2) - 1;
            }
        }
        return open;
    }

    /**
     * Port and isSSL are sent as strings, in the shape of the stored connection file.
     */
    static JsonObject config(String password) {
        return new JsonObject().put("databaseType", "mariadb").put("hostName", HOST).put("port", PORT)
                .put("databaseName", NAME).put("isSSL", "false").put("userName", USER).put("password", password);
    }

    static JsonObject queryStep(String sql) {
        return new JsonObject().put("databaseAction", new JsonObject().put("databaseId", "local")
                .put("databaseQuery", new JsonObject().put("query", sql)));
    }

    static JsonObject run(String context, String actionId, String subActionId, String column, String data) {
        return TestServer.runStep(context, TestServer.webStep(actionId, subActionId, column, data));
    }

    @Test
    void listsTheFourSupportedDatabases() {
        JsonArray databases = new JsonArray(TestServer.send("GET", "/api/databases", null).body());
        // Compared as sets, so the order of the list does not matter.
        assertEquals(Set.of("mariadb", "mysql", "oracle", "db2"),
                Set.copyOf(databases.stream().map(d -> ((JsonObject) d).getString("code")).toList()));
    }

    @Test
    void testConnectionSucceedsAndFailsWithTheDriversReason() {
        HttpResponse<String> ok = TestServer.send("POST", "/api/databases/test", new JsonObject().put("dbConfig", config(PASSWORD)).encode());
        assertEquals(200, ok.statusCode(), ok.body());
        JsonObject mysqlWithoutSsl = config(PASSWORD).put("databaseType", "mysql");
        // isSSL is removed to check that a mysql connection is also accepted without it.
        mysqlWithoutSsl.remove("isSSL");
        HttpResponse<String> mysql = TestServer.send("POST", "/api/databases/test", new JsonObject().put("dbConfig", mysqlWithoutSsl).encode());
        assertEquals(200, mysql.statusCode(), mysql.body());
        HttpResponse<String> wrong = TestServer.send("POST", "/api/databases/test", new JsonObject().put("dbConfig", config("wrong")).encode());
        assertEquals(500, wrong.statusCode());
        // A failure is reported as 500 with the driver's own reason after a fixed prefix.
        assertTrue(wrong.body().startsWith("Connection failed: ") && wrong.body().contains("Access denied"), wrong.body());
    }

    @Test
    void aContextKeepsOnePoolForItsStepsAndClosesItAndTheQueryRouteClosesItsOwn() throws SQLException, InterruptedException {
        // Taken before the context exists, as the baseline the later counts are measured against.
        int before = connectionsOpen(-1);
        String context = TestServer.createContext(projectId);
        for (int i = 0; i < 6; i++) {
            assertEquals("INFO", TestServer.runStep(context, queryStep("SELECT " + i)).getString("result"));
        }
        // Six steps in one context are expected to leave exactly two more connections than the
        // baseline, not one or more per step.
        assertEquals(before + 2, connectionsOpen(before + 2));
        assertEquals(204, TestServer.send("DELETE", "/api/v2/context/" + context, null).statusCode());
        // Deleting the context is expected to close its pool and bring the count back to the
        // baseline.
        assertEquals(before, connectionsOpen(before));

        for (int i = 0; i < 3; i++) {
            assertEquals(200, TestServer.send("POST", "/api/databases/local/query",
                    new JsonObject().put("databaseQuery", new JsonObject().put("query", "SELECT 1")).encode(), "project-id", projectId).statusCode());
        }
        // Calls to the query route without a contextId must not leave connections open.
        assertEquals(before, connectionsOpen(before));
    }

    @Test
    void queryStepFeedsTheDatacellAndResponseTimeActionsAndTheStoredQueryRoute() {
        String context = TestServer.createContext(projectId);
        // Before any query has run in this context, the response-time check fails.
        assertEquals("FAIL", run(context, "db-verify-query-response-time", "", null, "< 60000").getString("result"));
        JsonObject step = TestServer.runStep(context, queryStep("SELECT id, name FROM people ORDER BY id"));
        assertEquals("INFO", step.getString("result"), step.encode());

        // The expected message text is asserted exactly as the action produces it.
        assertEquals("Set `first` to with value `Ann`", run(context, "db-extract-datacell", "db-extract-first-row", "name", "first").getString("message"));
        assertEquals("Set `last` to with value `Cas`", run(context, "db-extract-datacell", "db-extract-last-row", "name", "last").getString("message"));
        assertTrue(run(context, "db-extract-datacell", "db-extract-random-row", "name", "any").getString("message").matches("Set `any` to with value `(Ann|Bob|Cas)`"));
        JsonObject selected = TestServer.webStep("db-extract-datacell", "db-extract-selected-row", "id", "second");
        // Select row 2 counts from one, so it picks id 2.
        selected.getJsonObject("webAction").put("options", new JsonArray().add(new JsonObject().put("name", "Select row").put("value", 2)));
        assertEquals("Set `second` to with value `2`", TestServer.runStep(context, selected).getString("message"));
        // Row 4 is past the three rows, which gives FAIL with the message below.
        selected.getJsonObject("webAction").put("options", new JsonArray().add(new JsonObject().put("name", "Select row").put("value", 4)));
        JsonObject outOfRange = TestServer.runStep(context, selected);
        assertEquals("FAIL", outOfRange.getString("result"));
        assertEquals("Please provide a row number that exists in table.", outOfRange.getString("message"));

        assertEquals("PASS", run(context, "db-verify-query-response-time", "", null, "< 60000").getString("result"));
        // Nothing can be under 0, so this fails. A bound that is not a number, such as "< abc",
        // gives ERROR instead.
        assertEquals("FAIL", run(context, "db-verify-query-response-time", "", null, "< 0").getString("result"));
        assertEquals("ERROR", run(context, "db-verify-query-response-time", "", null, "< abc").getString("result"));

        HttpResponse<String> stored = TestServer.send("POST", "/api/databases/local/query",
                new JsonObject().put("contextId", context).put("databaseQuery", new JsonObject().put("query", "SELECT id FROM people WHERE name = '${last}'")).encode(),
                "project-id", projectId);
        assertEquals(200, stored.statusCode(), stored.body());
        assertEquals(new JsonArray().add(new JsonObject().put("id", 3)), new JsonArray(stored.body()));
    }
}
