/*
 * Builds By.cssSelector lookups from a locator's location text, and proposes a name-based CSS
 * locator for a scanned field.
 */
package josf.locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/** Locates an element by a CSS selector: "cssSelector=form input[name='q']". */
@JosfObjectStrategy(by = "cssSelector")
public class CssSelectorLocator extends WebObjectStrategy {

    @Override
    public By parse() {
        return By.cssSelector(getLocation());
    }

    @Override
    public String scanLocation(WebElement element) {
        String name = element.getAttribute("name");
        // An input named q gives "cssSelector=input[name='q']"; a missing or blank name gives
        // null.
        return name == null || name.isBlank() ? null
                : String.format("cssSelector=%s[name='%s']", element.getTagName(), name);
    }
}
