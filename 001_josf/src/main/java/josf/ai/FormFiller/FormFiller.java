/*
 * Turns the visible input, select and textarea fields of the page open in the context's browser
 * into "web-type-text" steps. scan derives each field's type, asks locate for a locator from the
 * registered object strategies, and adds a step built by typeTextStep with sample data from
 * testData. Steps pile up in one list across scan calls on the same instance, and build hands that
 * list back.
 */
package josf.ai.FormFiller;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import josf.action.web.WebAUT;
import josf.model.testStep.TestStep;
import josf.model.testStep.actionTypes.WebStep;
import josf.object.strategy.ObjectStrategy;
import josf.object.strategy.WebObjectStrategy;
import josf.packs.ActionPack;
import josf.test.TestContext;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Reads the form fields of the page open in the context's browser and builds one "Type text" step
 * per field that a registered strategy can locate, with test data that fits the field's type.
 */
public class FormFiller {

    /**
     * Inputs of these types are passed over; a select or textarea is never matched here, because
     * its type is its tag name.
     */
    private static final Set<String> SKIPPED_TYPES =
            Set.of("hidden", "submit", "button", "reset", "image", "file", "checkbox", "radio");

    private final TestContext ctx;
    private final List<TestStep> steps = new ArrayList<>();

    private FormFiller(TestContext ctx) {
        this.ctx = ctx;
    }

    public static FormFiller init(TestContext ctx) {
        return new FormFiller(ctx);
    }

    public FormFiller scan(FormFillerConfiguration config) {
        // Without a context or a browser, the scan adds nothing and returns the filler unchanged.
        WebAUT webAUT = ctx != null ? ctx.getWebAUT() : null;
        if (webAUT == null) {
            return this;
        }
        for (WebElement element : webAUT.getWebDriver().findElements(By.cssSelector("input, select, textarea"))) {
            String tag = element.getTagName().toLowerCase();
            // An input's type comes from its type attribute and other fields use their tag; an
            // input whose attribute reads null gets the type "null" and falls to the default
            // sample text.
            String type = "input".equals(tag) ? String.valueOf(element.getAttribute("type")).toLowerCase() : tag;
            // Fields that are not displayed are passed over as well.
            if (SKIPPED_TYPES.contains(type) || !element.isDisplayed()) {
                continue;
            }
            String locator = locate(element);
            // A field that no strategy can locate gets no step.
            if (locator != null) {
                steps.add(typeTextStep(locator, type, element));
            }
        }
        return this;
    }

    public List<TestStep> build() {
        return steps;
    }

    /** The locator text of the first registered strategy that can locate the element. */
    private String locate(WebElement element) {
        // Strategies are tried in the order ActionPack lists them, so a field with both an id and
        // a name gets the locator of whichever of IdLocator and CssSelectorLocator comes first.
        for (Class<ObjectStrategy> type : ActionPack.getObjectStrategyClasses()) {
            try {
                // A fresh strategy is built for every field through its public no-argument
                // constructor.
                ObjectStrategy strategy = type.getConstructor().newInstance();
                // A strategy that is not a web strategy never locates a field.
                String location = strategy instanceof WebObjectStrategy web ? web.scanLocation(element) : null;
                if (location != null) {
                    return location;
                }
            } catch (ReflectiveOperationException e) {
                // a strategy that can't be built locates nothing
            }
        }
        return null;
    }

    private TestStep typeTextStep(String locator, String type, WebElement element) {
        WebStep web = new WebStep();
        web.actionId = "web-type-text";
        web.subActionId = "";
        web.userDescription = "Type text into " + locator;
        web.object = new WebStep.TestObject();
        web.object.type = "raw";
        web.object.object = locator;
        web.testdata = new WebStep.TestData();
        // Only password fields get testdata type "password"; every other field's data is raw.
        web.testdata.type = "password".equals(type) ? "password" : "raw";
        web.testdata.data = testData(type, element);
        TestStep step = new TestStep();
        step.webAction = web;
        return step;
    }

    private String testData(String type, WebElement element) {
        return switch (type) {
            case "email" -> "test.user@example.com";
            case "password" -> "Secret-123";
            case "number", "range" -> "42";
            case "tel" -> "0612345678";
            case "url" -> "http://localhost/";
            case "textarea" -> "Sample text";
            // Typed as Chromium's fields take them in the en-US locale that WebAUT starts the browser in.
            case "date" -> "01/02/2000";
            case "time" -> "10:30AM";
            // A tab sits between the date keys and the time keys.
            case "datetime-local" -> "01/02/2000\t10:30AM";
            case "month" -> "January\t2000";
            case "week" -> "012000";
            // A select gets the visible text of its first option whose value is not empty, or the
            // empty string when there is no such option.
            case "select" -> element.findElements(By.tagName("option")).stream()
                    .filter(option -> !String.valueOf(option.getAttribute("value")).isEmpty())
                    .map(WebElement::getText)
                    .findFirst().orElse("");
            // Any other field gets "Test " plus its name, e.g. name="city" gives "Test city", or
            // "Test value" when the name is absent.
            default -> "Test " + (element.getAttribute("name") != null ? element.getAttribute("name") : "value");
        };
    }
}
