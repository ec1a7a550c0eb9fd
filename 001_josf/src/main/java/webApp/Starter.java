/*
 * Starts the HTTP server and routes each API path to its handler. It also offers state shared with
 * handlers and tests: the live test contexts by id, and the workspace, read anew on each call.
 */
package webApp;

import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import josf.storage.workspace.WorkspaceController;
import josf.storage.workspace.WorkspaceModel;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.receivePorts.AIRoutes;
import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.receivePorts.WorkspaceRoutes;
import nl.sellavik.receivePorts.databases.DatabaseConnectionRoutes;
import nl.sellavik.test.action.TestActionTranslator;

/**
 * The server: Vert.x with an HTTP server and router on the port of setting josf.port (default
 * 8080). It holds the live test contexts by id.
 */
public class Starter {

    /**
     * Synchronized because event-loop handlers and worker-pool handlers touch it at the same time;
     * tests look contexts up here by id.
     */
    public static final Map<String, TestContext> contextMap = Collections.synchronizedMap(new HashMap<>());
    public static int josfPort = 8080;

    private static final Logger LOG = Logger.getLogger(Starter.class);

    public static void main(String[] args) {
        // A system property such as -Djosf.port=9090 overrides the default, and the public field
        // keeps the chosen port for later readers.
        josfPort = Integer.getInteger("josf.port", 8080);
        Vertx vertx = Vertx.vertx();
        Router router = Router.router(vertx);

        // The chat socket is upgraded before the body handler could read the request.
        router.get("/api/ai/chat/:projectId").handler(AIRoutes::initGPT);
        router.route().handler(BodyHandler.create());

        router.get("/api/workspace").handler(WorkspaceRoutes::read);
        router.get("/api/workspace/default-location").handler(WorkspaceRoutes::getDefaultProjectLocation);
        router.get("/api/workspace/prospect").handler(WorkspaceRoutes::getProjectProspectInformation);
        // A blocking handler with the default ordering runs on the worker pool, and calls from one
        // context run one after another.
        router.post("/api/workspace/projects").blockingHandler(WorkspaceRoutes::createProject);
        router.put("/api/workspace/projects").handler(WorkspaceRoutes::updateProjectName);
        router.put("/api/workspace/projects/:id/version").handler(WorkspaceRoutes::updateProjectVersion);
        router.delete("/api/workspace/projects/:id").handler(WorkspaceRoutes::deleteProject);
        router.put("/api/workspace/ai-settings").handler(WorkspaceRoutes::updateAiSettings);
        router.put("/api/workspace/description").handler(WorkspaceRoutes::setProjectDescription);

        router.get("/api/actions").handler(TestActionTranslator::getListOfActions);
        router.post("/api/v2/context").handler(ActionRoutes::createContext);
        // With ordered set to false, blocking calls may run in parallel on the worker pool, so a
        // slow step or close does not hold up other requests.
        router.delete("/api/v2/context/:id").blockingHandler(ActionRoutes::closeContext, false);
        router.put("/api/v2/action").blockingHandler(ActionRoutes::executeStep, false);

        router.get("/api/databases").handler(DatabaseConnectionRoutes::getDatabases);
        router.post("/api/databases/test").handler(DatabaseConnectionRoutes::testConnection);
        router.post("/api/databases/:databaseId/query").handler(DatabaseConnectionRoutes::sendQuery);

        router.post("/api/ai/form-filler").blockingHandler(AIRoutes::formFiller, false);

        vertx.createHttpServer()
                .requestHandler(router)
                .listen(josfPort)
                .toCompletionStage().toCompletableFuture().join();
        LOG.info("Listening on port " + josfPort);
    }

    /** The workspace as stored in ~/josf-projects/workspace.json. */
    public static WorkspaceModel getWorkspace() {
        // A new controller reads the file on every call, so callers see the current projects, and
        // each lookup pays for one read.
        return new WorkspaceController().read();
    }
}
