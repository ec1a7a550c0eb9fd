/*
 * Navigates the context's browser to the URL in the step data, starting the browser first when the
 * context has none. The message shows the URL the browser ends on after navigation. A browser that
 * fails to start, or any runtime error, makes the step ERROR.
 */
package actions.web;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.web.WebAUT;
import josf.action.web.WebAction;
import josf.test.ApplicationUnderTestException;

@JosfAction(
		name = "Open browser",
		actionId = "web-open-browser",
		description = "Opens the browser of the test session on the given URL.",
		extendedDescription = "Starts a browser for the test session when none is open, then navigates to the URL. "
				+ "Data: the URL; Object: not used.",
		category = "1. Common",
		actionPack = "Web browser actions",
		version = 2)
public class OpenBrowser extends WebAction {

	@Override
	public BaseAction execute() {
		try {
			WebAUT webAUT = WebAUT.forContext(getContext());
			webAUT.getWebDriver().get(getData().toString());
			setResult(Status.PASS, String.format("Opened `%s`", webAUT.getWebDriver().getCurrentUrl()));
		} catch (ApplicationUnderTestException | RuntimeException e) {
			setResult(Status.ERROR, e.getMessage());
		}
		return this;
	}
}
