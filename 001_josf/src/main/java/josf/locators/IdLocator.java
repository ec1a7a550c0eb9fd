/*
 * Looks elements up by id, and proposes "id=" locators for scanned fields.
 */
package josf.locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/** Locates an element by its id: "id=name". */
@JosfObjectStrategy(by = "id")
public class IdLocator extends WebObjectStrategy {

    @Override
    public By parse() {
        return By.id(getLocation());
    }

    @Override
    public String scanLocation(WebElement element) {
        String id = element.getAttribute("id");
        // An id of "email" gives "id=email"; a missing or blank id gives null, so another strategy
        // can be tried.
        return id == null || id.isBlank() ? null : "id=" + id;
    }
}
