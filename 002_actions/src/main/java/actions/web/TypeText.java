/*
 * Finds the element named by the step's object locator in the context's browser and types the step
 * data into it, with PASS on success.
 */
package actions.web;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.web.WebAUT;
import josf.action.web.WebAction;
import josf.object.strategy.WebObjectStrategy;
import josf.test.ApplicationUnderTestException;

import org.openqa.selenium.WebElement;

@JosfAction(
		name = "Type text",
		actionId = "web-type-text",
		description = "Types the given text into the element.",
		extendedDescription = "Clears the located input or text area and types the data into it; on a select it picks "
				+ "the option with that text. Data: the text; Object: the element locator (id=..., xpath=..., cssSelector=...).",
		category = "1. Common",
		actionPack = "Web browser actions",
		version = 2)
public class TypeText extends WebAction {

	@Override
	public BaseAction execute() {
		try {
			WebObjectStrategy strategy = getObject() != null ? getObject().getObjectStrategy() : null;
			// A missing locator is a step setup problem, so the IllegalArgumentException catch
			// reports it as ERROR.
			if (strategy == null) {
				throw new IllegalArgumentException("There must be a valid object location set in the object field");
			}
			WebElement element = WebAUT.forContext(getContext()).getWebDriver().findElement(strategy.parse());
			// Selenium's clear() works only on editable elements, so a select is left as it is and
			// the typed keys choose its option.
			if (!"select".equalsIgnoreCase(element.getTagName())) {
				element.clear();
			}
			element.sendKeys(getData().toString());
			setResult(Status.PASS, String.format("Typed text into `%s`", strategy));
		} catch (IllegalArgumentException e) {
			setResult(Status.ERROR, e.getMessage());
		} catch (ApplicationUnderTestException | RuntimeException e) {
			setResult(Status.FAIL, e.getMessage());
		}
		return this;
	}
}
