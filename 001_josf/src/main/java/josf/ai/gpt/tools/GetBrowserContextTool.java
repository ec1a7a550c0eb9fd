/*
 * Gives the chat model a snapshot of the web page open in the current test session: the page
 * markup reduced to text, the cookie list and the current URL, with known secret values masked in
 * each. execute finds the session in Starter.contextMap by the chat context's test context id and
 * reads all three values from the web application under test that TestContextController returns.
 * The caught browser failures are not thrown; they are reported as text in the html and cookies
 * fields, and the url field keeps its default.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonObject;

import java.io.IOException;

import josf.action.web.WebAUT;
import josf.ai.gpt.HtmlStripper;
import josf.ai.gpt.models.ChatContext;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.StringUtils;

import nl.sellavik.test.TestContextController;

import webApp.Starter;

public class GetBrowserContextTool implements GPTTool {

    /**
     * Only getTestContextId is read from this, and it is read again on every execute call.
     */
    private final ChatContext context;

    public GetBrowserContextTool(ChatContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "get_browser_context";
    }

    @Override
    public String getDescription() {
        return "Get the full browser HTML. " +
                "Use get_browser_context when you need to steer a web browser and need to deduce xpaths and user flows on the UI." +
                "If HTML is an empty string, it means there is no active browser. Ask user if a UI test should be generated, and if so, prompt them to open a browser and navigate to the relevant page before continuing.";
    }

    @Override
    public JsonObject getInputSchema() {
        // An object with no properties means the tool takes no arguments, and execute ignores its
        // input.
        return new JsonObject("""
                {
                  "type": "object",
                  "properties": {}
                }
                """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        // This is null when the id is not in the map; the guard below then keeps all three
        // defaults.
        TestContext ctx = Starter.contextMap.get(context.getTestContextId());
        TestContextController controller = new TestContextController(ctx);

        // These defaults are returned unchanged when the context is unknown or has no web
        // application under test open.
        String pageHtml = "no html";
        String cookies = "no cookies";
        String url = "no url";
        try {
            if (ctx != null && !ctx.getWebAUTList().isEmpty()) {
                WebAUT webAut = controller.getWebAUT();
                // Serialising documentElement returns the whole document as one string, so the
                // Object result is cast to String.
                pageHtml = (String) webAut.getJavascriptExecutor()
                        .executeScript("return document.documentElement.outerHTML;");
                // The cookie set is turned into a single string by its toString, so the model
                // receives text and not structured cookies.
                cookies = webAut.getWebDriver().manage().getCookies().toString();
                url = webAut.getWebDriver().getCurrentUrl();
            }
        } catch (IOException | ApplicationUnderTestException e) {
            // On failure the url field keeps "no url", while html and cookies carry the exception
            // message.
            pageHtml = "Error fetching browser context: " + e.getMessage();
            cookies = "Error fetching cookies: " + e.getMessage();
        }

        // Markup is stripped before secrets are masked, so masking runs over the text that is
        // actually returned. Cookies and the URL are masked as well.
        String stripped = HtmlStripper.strip(pageHtml);
        // Trimming drops the leading and trailing whitespace that stripping the markup can leave.
        stripped = StringUtils.obfuscateSecret(stripped.strip(), Logger.getSecrets());

        // The same secret list from Logger.getSecrets() is applied to every returned field.
        return new JsonObject()
                .put("html", stripped)
                .put("cookies", StringUtils.obfuscateSecret(cookies, Logger.getSecrets()))
                .put("url", StringUtils.obfuscateSecret(url, Logger.getSecrets()));
    }
}
