/*
 * Handles the HTTP routes that create and close test contexts and that run one test step at a time
 * in them. A context lives in Starter.contextMap under its id from createContext until
 * closeContext removes it, and executeStep finds it through the step's contextId. runStep hands a
 * step to runAction, sendRequest or runQuery, and each writes the outcome into the step through
 * setResult; the step itself is then the response body. translateBuffers fills ${...} references
 * in test data, URLs, headers, bodies and queries from context buffers and data functions.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import josf.action.ActionObject;
import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.web.WebAUT;
import josf.locators.XPathLocator;
import josf.model.apiModelling.ApiResponse;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.testStep.TestStep;
import josf.model.testStep.actionTypes.ApiStep;
import josf.model.testStep.actionTypes.QueryResult;
import josf.model.testStep.actionTypes.WebStep;
import josf.object.strategy.ObjectStrategy;
import josf.object.strategy.ObjectStrategyParser;
import josf.packs.ActionPack;
import josf.test.TestContext;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.databases.DatabaseConfigurationController;
import nl.sellavik.receivePorts.databases.DatabaseConnectionRoutes;
import nl.sellavik.test.TestContextController;
import nl.sellavik.test.data.functions.JosfFunction;

import stubs.licence.LicenceService;

import webApp.Starter;

/**
 * Test contexts and the step runner: a step names a web action of the packs, an API request or a
 * database query, and is answered with its result, message and timing.
 */
public class ActionRoutes {

    private static final Logger LOG = Logger.getLogger(ActionRoutes.class);
    /**
     * Matches ${...} with no braces inside; group 1 is the text between them, e.g. "user" for
     * "${user}".
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^{}]+)}");

    /** Creates a test context, with the settings of the project in header project-id when given. */
    public static void createContext(RoutingContext routingContext) {
        String projectId = routingContext.request().getHeader("project-id");
        TestPreferences preferences = new TestPreferences();
        try {
            // Without a project-id header, the context gets default preferences.
            if (projectId != null && !projectId.isEmpty()) {
                preferences = JosfSettingsRoutes.getSettings(Starter.getWorkspace().getProject(projectId).getLocation());
            }
        } catch (IOException | IllegalArgumentException e) {
            // Settings that fail to load end the request with 400, and no context is created.
            routingContext.response().setStatusCode(400).end(new ErrorResponse("0", e.getMessage()).getErrorResponse().encode());
            return;
        }
        TestContext ctx = TestContext.init(preferences);
        ctx.setProjectId(projectId);
        // Registering the context makes its id, returned in the body, usable as a step's
        // contextId.
        Starter.contextMap.put(ctx.getId(), ctx);
        routingContext.response()
                .setStatusCode(201)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(new JsonObject().put("id", ctx.getId()).encode());
    }

    /** Closes a test context and quits its browsers. */
    public static void closeContext(RoutingContext routingContext) {
        // The context is removed first, so its id is unusable from here on; an unknown id answers
        // 404.
        TestContext ctx = Starter.contextMap.remove(routingContext.pathParam("id"));
        if (ctx == null) {
            routingContext.response().setStatusCode(404).end(new ErrorResponse("0", "Unknown test context").getErrorResponse().encode());
            return;
        }
        // Each browser of the context is quit before the context itself is closed.
        ctx.getWebAUTList().forEach(WebAUT::quit);
        ctx.close();
        routingContext.response().setStatusCode(204).end();
    }

    /** Runs the step of the request body in its test context (a blocking handler). */
    public static void executeStep(RoutingContext routingContext) {
        // The status stays 200 when the step fails, because the failure travels in the step's
        // result and message; only an unknown context changes it to 404.
        int statusCode = 200;
        TestStep step;
        try {
            // A body that is not a valid step answers 400, with no result or timing.
            step = ObjectMapper.getMapper().readValue(routingContext.body().asString(), TestStep.class);
        } catch (IOException | IllegalArgumentException e) {
            routingContext.response().setStatusCode(400).end(new ErrorResponse("0", e.getMessage()).getErrorResponse().encode());
            return;
        }
        // A missing contextId is treated like an unknown one.
        TestContext ctx = step.contextId != null ? Starter.contextMap.get(step.contextId) : null;
        long start = System.currentTimeMillis();
        if (ctx == null) {
            statusCode = 404;
            setResult(step, Status.ERROR, "Unknown test context " + step.contextId);
        } else {
            runStep(routingContext.vertx(), step, ctx);
        }
        // The timing spans runStep, or only the error path when the context is unknown.
        step.executionTimeMs = System.currentTimeMillis() - start;
        step.executionTimestamp = Instant.now().toString();
        try {
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(ObjectMapper.getMapper().writeValueAsString(step));
        } catch (IOException e) {
            // If the step cannot be serialized, the client gets 500 with the exception message.
            LOG.error(e);
            routingContext.response().setStatusCode(500).end(e.getMessage());
        }
    }

    private static void runStep(Vertx vertx, TestStep step, TestContext ctx) {
        try {
            // Only the first action present runs, checked in the order web, API, database.
            if (step.webAction != null) {
                runAction(step, ctx);
            } else if (step.apiAction != null) {
                sendRequest(step, ctx);
            } else if (step.databaseAction != null) {
                runQuery(vertx, step, ctx);
            } else {
                setResult(step, Status.ERROR, "The step has no action");
            }
        } catch (Exception e) {
            // Any exception becomes an ERROR result that carries its message, or its class name
            // when it has none, so executeStep still answers with the step.
            LOG.error("Step failed", e);
            setResult(step, Status.ERROR, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    private static void runAction(TestStep step, TestContext ctx) throws ReflectiveOperationException {
        WebStep web = step.webAction;
        Class<? extends BaseAction> type = ActionPack.getActionClass(web.actionId);
        // An action id that no pack registers gives an ERROR result.
        if (type == null) {
            setResult(step, Status.ERROR, String.format("Unknown action `%s`", web.actionId));
            return;
        }
        // Without preferences the licence is null, and LicenceService decides whether that is
        // accepted.
        String licence = ctx.getPreferences() != null ? ctx.getPreferences().licence : null;
        if (type.getAnnotation(JosfAction.class).requiresLicence() && !LicenceService.accepts(licence)) {
            setResult(step, Status.ERROR, String.format("The action `%s` requires a valid licence", web.actionId));
            return;
        }
        // The test data has its ${...} references resolved; missing data becomes the empty string.
        String data = web.testdata != null && web.testdata.data != null ? translateBuffers(web.testdata.data, ctx) : "";
        String objectText = web.object != null ? web.object.object : null;
        // Object text becomes an ActionObject with the parsed strategy; a step without an object
        // passes null.
        ActionObject object = objectText != null ? new ActionObject(objectText, parseObject(objectText)) : null;
        Map<String, Object> options = new HashMap<>();
        if (web.options != null) {
            // Each option is a map with a name and a value; a later option with the same name
            // replaces an earlier one.
            web.options.forEach(option -> options.put(String.valueOf(option.get("name")), option.get("value")));
        }
        // A new action instance is built for every step, and setUp returns it ready for execute.
        BaseAction action = type.getConstructor().newInstance().setUp(ctx, web.subActionId, data, object, options);
        action.execute();
        setResult(step, action.getStatus(), action.getMessage());
    }

    /** The registered strategy the text names; other text is an XPath (or JSONPath) as it is. */
    private static ObjectStrategy parseObject(String text) {
        // Blank object text has no strategy.
        if (text.isBlank()) {
            return null;
        }
        try {
            return new ObjectStrategyParser().parse(text);
        } catch (IllegalArgumentException unknownStrategy) {
            // Text that the parser rejects with IllegalArgumentException is kept whole as an XPath
            // locator.
            XPathLocator locator = new XPathLocator();
            locator.setStrategyLocation(text);
            return locator;
        }
    }

    /** Sends the step's request with the context's cookies and SSL context, and stores the response. */
    private static void sendRequest(TestStep step, TestContext ctx) throws IOException, InterruptedException {
        ApiStep api = step.apiAction;
        SendableRequest request = api.sentRequest;
        // Without a request or a URL, nothing is sent and the result is ERROR.
        if (request == null || request.url == null) {
            setResult(step, Status.ERROR, "The API step has no request to send");
            return;
        }
        // The context's cookie handler is shared by every request of the context, so cookies kept
        // from earlier responses can go out with this one.
        HttpClient.Builder clientBuilder = HttpClient.newBuilder().cookieHandler(ctx.getCookieManager());
        if (ctx.getSslContext() != null) {
            clientBuilder.sslContext(ctx.getSslContext());
        }
        // The request is translated in place, so the step kept on the context holds it as sent.
        request.url = translateBuffers(request.url, ctx);
        request.headers.forEach(header -> header.value = translateBuffers(header.value, ctx));
        request.cookies.forEach(cookie -> cookie.value = translateBuffers(cookie.value, ctx));
        if (request.body != null) {
            request.body.content = translateBuffers(request.body.content, ctx);
        }
        String content = request.body != null ? request.body.content : null;
        // The method is upper-cased and defaults to GET, and a request without body content sends
        // no body. A URL that URI.create rejects throws, and runStep turns that into an ERROR
        // result.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(request.url))
                .method(request.method != null ? request.method.toUpperCase() : "GET",
                        content != null ? HttpRequest.BodyPublishers.ofString(content) : HttpRequest.BodyPublishers.noBody());
        request.headers.forEach(header -> requestBuilder.header(header.key, header.value));
        if (!request.cookies.isEmpty()) {
            // The step's own cookies go in one Cookie header, e.g. "a=1; b=2".
            requestBuilder.header("Cookie", request.cookies.stream().map(c -> c.name + "=" + c.value).collect(Collectors.joining("; ")));
        }
        long start = System.currentTimeMillis();
        HttpResponse<String> httpResponse;
        // A client is built and closed for each request.
        try (HttpClient client = clientBuilder.build()) {
            httpResponse = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString());
        }
        // Only the send and the reading of the body are timed.
        api.executionTime = System.currentTimeMillis() - start;
        ApiResponse response = new ApiResponse();
        response.statusCode = httpResponse.statusCode();
        response.body.content = httpResponse.body();
        // A header with several values yields one Header entry per value.
        httpResponse.headers().map().forEach((key, values) -> values.forEach(value -> {
            Header header = new Header();
            header.key = key;
            header.value = value;
            response.headers.add(header);
        }));
        // Each Set-Cookie line is parsed into cookies, which are added to the response.
        httpResponse.headers().allValues("set-cookie").forEach(line ->
                HttpCookie.parse(line).forEach(cookie -> response.cookies.add(Cookie.of(cookie))));
        api.response = response;
        // The step, with its response, is also kept on the context.
        ctx.addApiResponse(api);
        setResult(step, Status.INFO, String.format("%s %s answered HTTP %d", request.method, request.url, response.statusCode));
    }

    /** Runs the step's query on its stored configuration and adds the rows to the context. */
    private static void runQuery(Vertx vertx, TestStep step, TestContext ctx) throws IOException, InterruptedException {
        DatabaseConfiguration config = DatabaseConfigurationController.read(ctx.getProjectId(), step.databaseAction.databaseId);
        // The query goes to JSON and back, so every string in it has its ${...} references
        // resolved in one pass.
        String queryJson = translateBuffers(ObjectMapper.getMapper().writeValueAsString(step.databaseAction.databaseQuery), ctx);
        DatabaseQuery query = ObjectMapper.getMapper().readValue(queryJson, DatabaseQuery.class);
        TestContextController controller = new TestContextController(ctx);
        // The client comes from a TestContextController for this context, and the finally block
        // hands it back whatever the outcome.
        SQLClient client = controller.getSqlClient(vertx, config);
        long start = System.currentTimeMillis();
        try {
            // Waits at most 60 seconds for the rows, blocking this thread.
            String rows = DatabaseConnectionRoutes.executeQuery(client, query).get(60, TimeUnit.SECONDS);
            long executionTime = System.currentTimeMillis() - start;
            // The rows are appended to the context's query responses together with the measured
            // time.
            ctx.getQueryResponses().add(new QueryResult(rows, executionTime));
            setResult(step, Status.INFO, String.format("Query executed in %d ms", executionTime));
        } catch (ExecutionException e) {
            // A failed query reports the message of the exception that caused it.
            setResult(step, Status.ERROR, e.getCause().getMessage());
        } catch (java.util.concurrent.TimeoutException e) {
            setResult(step, Status.ERROR, "The query did not finish within 60 seconds");
        } finally {
            controller.release(client, config);
        }
    }

    private static void setResult(TestStep step, Status status, String message) {
        // The result is the status's enum name, e.g. "ERROR".
        step.result = status.name();
        step.message = message;
    }

    /**
     * Replaces ${name} with the context buffer of that name (ctx may be null) and ${fn()} with the
     * result of the data function named fn. Unknown references stay as they are.
     */
    public static String translateBuffers(String text, TestContext ctx) {
        // Null text stays null.
        if (text == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuilder translated = new StringBuilder();
        while (matcher.find()) {
            // The name is trimmed, so "${ user }" resolves like "${user}".
            String value = resolve(matcher.group(1).trim(), ctx);
            // The replacement is quoted, so $ and \ in a value stay literal, and an unresolved
            // reference is put back unchanged. With a buffer user=ann and no buffer x, "Hi ${user}
            // ${x}" becomes "Hi ann ${x}".
            matcher.appendReplacement(translated, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(translated);
        return translated.toString();
    }

    private static String resolve(String name, TestContext ctx) {
        // A name ending in "()" calls the first data function of that name as a static method with
        // no arguments; its result goes through String.valueOf, so a null result becomes "null".
        if (name.endsWith("()")) {
            String functionName = name.substring(0, name.length() - 2);
            for (Method function : JosfFunctionsRoutes.getJosfFunctions()) {
                if (function.getAnnotation(JosfFunction.class).name().equals(functionName)) {
                    try {
                        return String.valueOf(function.invoke(null));
                    } catch (ReflectiveOperationException e) {
                        // A function that throws leaves the reference in place.
                        LOG.error("Data function " + functionName + " failed", e);
                        return null;
                    }
                }
            }
            // An unknown function name leaves the reference in place.
            return null;
        }
        // Buffer values go through String.valueOf; without a context, or with no buffer of that
        // name, the reference stays.
        return ctx != null && ctx.getBuffers().containsKey(name) ? String.valueOf(ctx.getBuffers().get(name)) : null;
    }
}
