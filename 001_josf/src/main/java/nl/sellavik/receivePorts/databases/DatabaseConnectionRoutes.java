package nl.sellavik.receivePorts.databases;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseFactory;
import nl.sellavik.models.databases.DatabaseInformation;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.receivePorts.databases.databaseExceptions.QueryExecutionException;
import nl.sellavik.test.TestContextController;

import webApp.Starter;

public class DatabaseConnectionRoutes {

    private static Logger LOG = Logger.getLogger(DatabaseConnectionRoutes.class.getName());

    /**
     * Executes a SQL query and returns the result as a JSON string.
     * The method uses the given SQL client to execute the query and processes
     * the result using CompletableFuture for asynchronous handling.
     *
     * @param client The SQL client used to execute the query.
     * @param query The DatabaseQuery object containing the query details.
     * @return CompletableFuture containing the result as a JSON string or an exception.
     */
    public static CompletableFuture<String> executeQuery(SQLClient client, DatabaseQuery query) {
        CompletableFuture<String> futureResult = new CompletableFuture<>();

        try {
            client.query(query.getExecutionString(), result -> {
                if (result.succeeded()) {
                    List<JsonObject> rows = new ArrayList<>(); // Initiate an empty list to store the JSON objects.
                    if (result.result() != null) {
                        rows = result.result().getRows(); // Store the JSON objects from the query result.
                    }

                    // Encode the JSON objects, or complete with an empty string when there are no rows.
                    if (!rows.isEmpty()) {
                        futureResult.complete(Json.encode(rows));
                    } else {
                        futureResult.complete("");
                    }

                } else {
                    Throwable throwable = result.cause();
                    LOG.error(result.cause());
                    futureResult.completeExceptionally(new QueryExecutionException(throwable.getMessage()));
                }
            });
        } catch (Exception e) {
            LOG.error(e);
            String errorMessage = "Unknown error: " + e.getMessage();
            futureResult.completeExceptionally(new RuntimeException(errorMessage));
        }

        return futureResult;
    }


    /**
     * Creates and tests the database connection.
     */
    public static void testConnection(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();

        try {
            // Read the database configuration and context from the request parameters.
            JsonObject config = request.getJsonObject("dbConfig");
            DatabaseConfiguration dbConfig = ObjectMapper.getMapper().readValue(config.encode(), DatabaseConfiguration.class);

            // Retrieve context from the contextMap
            TestContext ctx = Starter.contextMap.get(request.getString("contextId"));

            // Use the TestContextController to get the SQLClient
            TestContextController ctxCtrl = new TestContextController(ctx);
            Vertx vertx = routingContext.vertx();

            // Get DatabaseType information from the configuration.
            DatabaseInformation dbInfo = DatabaseFactory.getDatabaseInfo(dbConfig.getDatabaseType());

            // Build a simple test query to check the connection.
            String testQueryString = dbInfo.getConnectionQuery();

            DatabaseQuery testQuery = new DatabaseQuery("", "", "", testQueryString);
            // Retrieve SQL client from the controller.
            SQLClient client = ctxCtrl.getSqlClient(vertx, dbConfig);
            CompletableFuture<String> futureResult = executeQuery(client, testQuery);

            futureResult.handle((result, exception) -> {
                ctxCtrl.release(client, dbConfig); // Close the client connection unless the context keeps it.
                HttpServerResponse response = routingContext.response();

                if (exception != null) {
                    LOG.error(exception.getMessage());
                    response.setStatusCode(500).end("Connection failed: " + exception.getMessage());

                } else if (result != null && !result.isEmpty()) {
                    response.setStatusCode(200).end(new JsonArray(result).encodePrettily());

                } else {
                    response.setStatusCode(500).end("Connection failed");
                }
                return null;
            });
        } catch (Exception e) {
            LOG.error(e);
            HttpServerResponse response = routingContext.response();
            response.setStatusCode(500).end("Connection failed: " + e.getMessage());
        }
    }

    /**
     * Passes a query created in the query configuration modal to the executeQuery method.
     */
    public static void sendQuery(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String dbConfigId = routingContext.request().getParam("databaseId");

        // Retrieve context from the contextMap
        TestContext ctx = Starter.contextMap.get(request.getString("contextId"));

        // Use the TestContextController to get the SQLClient
        TestContextController ctxCtrl = new TestContextController(ctx);
        Vertx vertx = routingContext.vertx();

        try {
            // Fetch the database configuration using the database ID.
            DatabaseConfiguration dbConfig = DatabaseConfigurationController.read(projectId, dbConfigId);

            // Translate buffers inside the databaseQuery object
            String rawTranslatedQuery = ActionRoutes.translateBuffers(request.getJsonObject("databaseQuery").toString(), ctx);


            // Convert the entire databaseQuery JSON object into a DatabaseQuery object
            DatabaseQuery query = ObjectMapper.getMapper().readValue(rawTranslatedQuery, DatabaseQuery.class);

            // Get the SQL client from the context controller.
            SQLClient client = ctxCtrl.getSqlClient(vertx, dbConfig);

            // Execute the query and respond once the result is available.
            CompletableFuture<String> futureResult = executeQuery(client, query);
            HttpServerResponse response = routingContext.response();
            futureResult.handle((result, throwable) -> {
                ctxCtrl.release(client, dbConfig);
                if (throwable != null) {
                    if (throwable instanceof QueryExecutionException) {
                        response.setStatusCode(400).end("An error occurred during query execution: " + throwable.getMessage());

                    } else {
                        LOG.error(throwable);
                        response.setStatusCode(500).end("An error occurred during query execution: " + throwable.getMessage());
                    }

                } else if (result != null && !result.isEmpty()) {
                    response.setStatusCode(200).end(new JsonArray(result).encodePrettily());

                } else {
                    response.setStatusCode(204).end("No results were returned by the query.");
                }
                return null;
            });

        } catch (Exception exc) {
            LOG.error(exc.getMessage());
            HttpServerResponse response = routingContext.response();
            response.setStatusCode(400).end("An error occurred during query execution" + exc.getMessage());
        }
    }

    public static void getDatabases(RoutingContext routingContext) {
        JsonArray keyValuePairs = DatabaseFactory.getSupportedDatabases();
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");
        response.end(Json.encodePrettily(keyValuePairs));
    }
}
