/*
 * Runs an axe-core scan on the page in the context's browser, starting a browser first when the
 * context has none, and turns each rule outcome into a Rule tagged with its state. The rules go
 * into one AccessibilityReport with the scanned URL, which is added to the context for a later
 * step to check. The step result is INFO with the violation count, or ERROR with the exception
 * message.
 */
package actions.accessibility;

import com.deque.html.axecore.results.Results;
import com.deque.html.axecore.selenium.AxeBuilder;

import java.util.ArrayList;
import java.util.List;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.web.WebAUT;
import josf.action.web.WebAction;
import josf.model.accessibility.AccessibilityReport;
import josf.model.accessibility.Rule;
import josf.test.ApplicationUnderTestException;

@JosfAction(
		icon = "accessibility",
		name = "Scan accessibility",
		actionId = "acc-scan",
		description = "Scans the page open in the browser for accessibility issues",
		extendedDescription = "Runs an axe-core scan on the current page and stores the report in the context, "
				+ "where 'Verify accessibility' checks it. Data and object fields are not used.",
		category = "common",
		actionPack = "Accessibility actions",
		version = 2)
public class ScanAccessibility extends WebAction {

	@Override
	public BaseAction execute() {
		try {
			WebAUT webAUT = WebAUT.forContext(getContext());
			Results results = new AxeBuilder().analyze(webAUT.getWebDriver());
			List<Rule> rules = new ArrayList<>();
			// The order sets the report layout: violations first, then passes, incomplete rules
			// and inapplicable rules.
			addRules(rules, results.getViolations(), "violation");
			addRules(rules, results.getPasses(), "pass");
			addRules(rules, results.getIncomplete(), "incomplete");
			addRules(rules, results.getInapplicable(), "inapplicable");
			AccessibilityReport report = new AccessibilityReport();
			report.setUrl(results.getUrl());
			report.setRules(rules);
			getContext().addAccessibilityReport(report);
			setResult(Status.INFO, String.format("Scanned %s: %d violations", results.getUrl(), results.getViolations().size()));
		} catch (ApplicationUnderTestException | RuntimeException e) {
			setResult(Status.ERROR, e.getMessage());
		}
		return this;
	}

	private void addRules(List<Rule> rules, List<com.deque.html.axecore.results.Rule> results, String state) {
		// A category that axe-core leaves null adds nothing, so the other categories still make a
		// report.
		if (results != null) {
			results.forEach(rule -> rules.add(new Rule(rule.getId(), rule.getImpact(), state, rule.getDescription())));
		}
	}
}
