/*
 * Drives the running server end to end through TestServer against pages served by a small JDK HTTP
 * server on localhost. Each test creates its own context, opens the form page, runs steps over
 * HTTP, and then checks the browser or the context in Starter.contextMap directly. The suite
 * covers four areas: typing text with each locator strategy, the form filler's generated steps,
 * the browser context tool's masking of secrets, and tracked downloads with a timeout.
 * Accessibility verifications run in process against the report of a scan.
 */
package josf.ai.FormFiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import actions.verify.VerifyAccessibility;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import josf.action.BaseAction;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.tools.GetBrowserContextTool;
import josf.test.TestContext;
import josf.util.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;

import webApp.Starter;
import webApp.TestServer;

/** Browser actions, downloads, accessibility and the form filler, on pages served on localhost. */
class BrowserActionsTest {

    /**
     * Six fields can take input here: email, user, pw, birthday, notes and country. The hidden
     * token and the submit button are not among them, and the image without alt text gives the
     * accessibility scan its image-alt violation.
     */
    static final String FORM = "<html><head><title>Sign up</title></head><body><form>"
            + "<input id='email' type='email'><input name='user' type='text'><input id='pw' type='password'><input name='birthday' type='date'>"
            + "<textarea id='notes'></textarea><select name='country'><option value=''>-</option><option value='nl'>Netherlands</option></select>"
            + "<input type='hidden' name='token' value='t'><input type='submit' value='Go'></form><img src='logo.png'></body></html>";

    static HttpServer pages;
    static String base;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the operating system choose a free port, so parallel runs do not clash; base
        // reads the actual port afterwards.
        pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool keeps the sleeping slow.bin handler from blocking the form and CSV
        // requests that run meanwhile.
        pages.setExecutor(Executors.newCachedThreadPool());
        pages.createContext("/form.html", exchange -> respond(exchange, "text/html", FORM.getBytes(StandardCharsets.UTF_8)));
        pages.createContext("/report.csv", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=report.csv");
            respond(exchange, "text/csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
        });
        pages.createContext("/slow.bin", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=slow.bin");
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // Announces 2,000,000 bytes but sends only 1000 before sleeping 8 seconds, so the
            // download stays incomplete well past the 1000 ms timeout of the download test.
            exchange.sendResponseHeaders(200, 2_000_000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(8000);
                exchange.getResponseBody().write(new byte[1_999_000]);
            } catch (InterruptedException | IOException e) {
                // the browser went away
            }
            exchange.close();
        });
        pages.start();
        base = "http://localhost:" + pages.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        // The keys are copied into a list first because each DELETE removes its entry from the map
        // being walked.
        Starter.contextMap.keySet().stream().toList().forEach(id -> TestServer.send("DELETE", "/api/v2/context/" + id, null));
        pages.stop(0);
    }

    static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static JsonObject run(String context, String actionId, String object, String data) {
        // Wraps one web step with an empty second argument and returns the step result JSON, whose
        // result field is PASS, FAIL or INFO.
        return TestServer.runStep(context, TestServer.webStep(actionId, "", object, data));
    }

    static WebDriver driver(String context) {
        return Starter.contextMap.get(context).getWebAUT().getWebDriver();
    }

    static String value(String context, String css) {
        // The DOM value property reflects typed text and selected options, not only the value
        // attribute written in the HTML.
        return driver(context).findElement(By.cssSelector(css)).getDomProperty("value");
    }

    @Test
    void openBrowserAndTypeTextWithEveryStrategy() {
        String context = TestServer.createContext(null);
        JsonObject opened = run(context, "web-open-browser", null, base + "/form.html");
        assertEquals("PASS", opened.getString("result"), opened.encode());

        assertEquals("PASS", run(context, "web-type-text", "id=email", "a@b.nl").getString("result"));
        assertEquals("PASS", run(context, "web-type-text", "cssSelector=input[name='user']", "ann").getString("result"));
        assertEquals("PASS", run(context, "web-type-text", "xpath=//textarea", "note").getString("result"));
        // A locator with no prefix, starting with //, is expected to be taken as an XPath.
        assertEquals("PASS", run(context, "web-type-text", "//input[@id='pw']", "secret").getString("result"));
        // A locator that matches nothing fails the step rather than throwing out of the test.
        assertEquals("FAIL", run(context, "web-type-text", "id=missing", "x").getString("result"));
        assertEquals("a@b.nl", value(context, "#email"));
        assertEquals("ann", value(context, "input[name='user']"));
        assertEquals("note", value(context, "#notes"));
        assertEquals("secret", value(context, "#pw"));
    }

    @Test
    void formFillerBuildsAStepPerFieldThatFillsTheForm() {
        String context = TestServer.createContext(null);
        run(context, "web-open-browser", null, base + "/form.html");
        HttpResponse<String> response = TestServer.send("POST", "/api/ai/form-filler", new JsonObject().put("contextId", context).encode());
        assertEquals(201, response.statusCode());
        JsonObject result = new JsonObject(response.body());
        assertEquals("Sign up", result.getString("title"));
        JsonArray steps = result.getJsonArray("steps");
        // Six steps, one per fillable field, since hidden and submit inputs get none.
        assertEquals(6, steps.size(), steps.encode());

        for (Object step : steps) {
            JsonObject web = ((JsonObject) step).getJsonObject("webAction");
            assertEquals("web-type-text", web.getString("actionId"));
            // Only the password field's step carries password test data; every other field uses
            // raw.
            assertEquals("id=pw".equals(web.getJsonObject("object").getString("object")) ? "password" : "raw",
                    web.getJsonObject("testdata").getString("type"));
            // Each generated step is run as is; the value checks below show that the date and
            // select fields accept typed text too.
            assertEquals("PASS", TestServer.runStep(context, (JsonObject) step).getString("result"));
        }
        assertEquals("test.user@example.com", value(context, "#email"));
        assertEquals("Secret-123", value(context, "#pw"));
        assertEquals("nl", value(context, "select[name='country']"));
        assertEquals("2000-01-02", value(context, "input[name='birthday']"));
    }

    @Test
    void formFillerAnswersAnUnknownContextWithNoSteps() {
        HttpResponse<String> unknown = TestServer.send("POST", "/api/ai/form-filler", new JsonObject().put("contextId", "no-such-context").encode());
        assertEquals(201, unknown.statusCode());
        // An unknown context still answers 201, with an empty step list and the fallback title.
        assertEquals(new JsonObject().put("steps", new JsonArray()).put("title", "Generated form"), new JsonObject(unknown.body()));
    }

    @Test
    void browserContextToolGivesTheStrippedPageCookiesAndUrl() {
        String context = TestServer.createContext(null);
        run(context, "web-open-browser", null, base + "/form.html");
        ChatContext chat = new ChatContext();
        chat.setTestContextId(context);
        JsonObject page = new GetBrowserContextTool(chat).execute(new JsonObject(), null);
        assertEquals(base + "/form.html", page.getString("url"));
        assertTrue(page.getString("html").contains("email") && !page.getString("html").contains("<script"), page.getString("html"));
        assertEquals("[]", page.getString("cookies"));

        driver(context).manage().addCookie(new Cookie("session", "tok-s3cret"));
        // Registering the value as a secret makes the tool mask it, so the cookie shows as
        // session=****** and the raw token never appears.
        Logger.getSecrets().add("tok-s3cret");
        String cookies = new GetBrowserContextTool(chat).execute(new JsonObject(), null).getString("cookies");
        assertTrue(cookies.contains("session=******") && !cookies.contains("tok-s3cret"), cookies);
        // A chat context with no test context gets the text "no cookies" instead of an empty list.
        assertEquals("no cookies", new GetBrowserContextTool(new ChatContext()).execute(new JsonObject(), null).getString("cookies"));
    }

    @Test
    void waitForDownloadCompleteWaitsForTrackedDownloads() throws IOException {
        String context = TestServer.createContext(null);
        Path folder = Files.createTempDirectory("downloads");
        run(context, "web-open-browser", null, base + "/form.html");
        // Setting the download path reports INFO rather than PASS.
        assertEquals("INFO", run(context, "files-setup-download-path", null, folder.toString()).getString("result"));

        driver(context).get(base + "/report.csv");
        JsonObject done = TestServer.runStep(context, TestServer.webStep("files-wait-for-download-complete", "files-wait-for-download-complete", null, ""));
        assertEquals("All downloads completed", done.getString("message"));
        assertTrue(Files.exists(folder.resolve("report.csv")));
        TestContext ctx = Starter.contextMap.get(context);
        // Downloads are tracked in the context, so a finished file is listed with its name and
        // done flag.
        assertTrue(ctx.getDownloadedFiles().stream().anyMatch(f -> f.isDone() && "report.csv".equals(f.getFileName())));

        ((org.openqa.selenium.JavascriptExecutor) driver(context)).executeScript("window.location = arguments[0]", base + "/slow.bin");
        JsonObject step = TestServer.webStep("files-wait-for-download-complete", "files-wait-for-download-complete", null, "");
        step.getJsonObject("webAction").put("options", new JsonArray()
                .add(new JsonObject().put("name", "Timeout (milliseconds)").put("value", 1000)));
        // The option named Timeout (milliseconds) caps the wait at 1000 ms, and slow.bin is still
        // streaming then, so the step fails.
        JsonObject running = TestServer.runStep(context, step);
        assertEquals("FAIL", running.getString("result"));
        // The count in the message covers only incomplete downloads; the finished report.csv is
        // not counted.
        assertEquals("Waited for 1000 milliseconds but there are still 1 incomplete downloads", running.getString("message"));
    }

    @Test
    void accessibilityScanStoresAReportThatVerifyAccessibilityChecks() throws Exception {
        String context = TestServer.createContext(null);
        run(context, "web-open-browser", null, base + "/form.html");
        assertEquals("INFO", run(context, "acc-scan", null, "").getString("result"));
        TestContext ctx = Starter.contextMap.get(context);
        // The scan stores its report in the context, and the verify actions below read that stored
        // report rather than scanning again.
        assertTrue(ctx.getAccessibilityReport().getRules().stream().anyMatch(r -> "image-alt".equals(r.getId()) && "violation".equals(r.getState())));

        assertEquals("FAIL", verify(ctx, "acc-verify-no-violations", "").getStatus().name());
        // The upper-case rule id IMAGE-ALT is expected to match the violated image-alt rule.
        assertEquals("FAIL", verify(ctx, "acc-verify-rule", "IMAGE-ALT").getStatus().name());
        assertEquals("PASS", verify(ctx, "acc-verify-rule", "duplicate-id").getStatus().name());
        assertEquals("FAIL", verify(ctx, "acc-verify-impact-level", "critical").getStatus().name());
        // An unknown impact level gives ERROR rather than FAIL, so a bad input is kept apart from
        // a failed check.
        assertEquals("ERROR", verify(ctx, "acc-verify-impact-level", "bogus").getStatus().name());
    }

    static BaseAction verify(TestContext ctx, String subActionId, String data) {
        // Runs the action in process on the stored context with no HTTP call, passing null for the
        // last two setUp arguments.
        return new VerifyAccessibility().setUp(ctx, subActionId, data, null, null).execute();
    }
}
