package josf.object.strategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/** A web element locator strategy that turns locator text into a By. */
public abstract class WebObjectStrategy extends ObjectStrategy {

	public abstract By parse();

	/** The locator text of this strategy for the element, or null when it can't locate it. */
	public abstract String scanLocation(WebElement element);
}
