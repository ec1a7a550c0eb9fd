/*
 * Turns an xpath object strategy into a Selenium By.xpath. When toString starts with "xpath" in
 * any case, the location is used, or the strategy if the location is null; otherwise the whole
 * toString is the expression.
 */
package josf.locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "xpath")
public class XPathLocator extends WebObjectStrategy {

    @Override
    public By parse() {
        if(this.toString().toLowerCase().startsWith("xpath")) {
            if(getLocation() != null) {
                return By.xpath(getLocation());
            }
            return By.xpath(getStrategy());
        }
        return By.xpath(this.toString());
    }

    @Override
    public String scanLocation(WebElement element) {
        return null;
    }
}
