/*
 * Checks the accessibility report already stored in the test context and records PASS, FAIL or
 * ERROR with a message. The action has three checks: no violations at all, no violations for one
 * rule id, or no violations at or above an impact level. execute first loads the report and keeps
 * only the rules whose state is "violation". It then sends control to one sub-action method, which
 * writes into the shared status and message fields. The finally block turns those two fields into
 * the step result.
 */
package actions.verify;

import java.util.Arrays;
import java.util.List;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.model.accessibility.AccessibilityReport;
import josf.model.accessibility.Rule;
import josf.test.ApplicationUnderTestException;

import org.apache.commons.lang3.StringUtils;

@JosfAction(
        requiresLicence = true,
        icon = "done_all",
        name = "Verify accessibility",
        description = "Perform verifications on an already scanned page",
        actionPack = "Accessibility actions",
        category = "common",
        actionId = "acc-verify",
        version = 2,
        subActions = {
        @JosfSubAction(
                name = "Verify no accessibility violations",
                subActionId = "acc-verify-no-violations",
                description = "Verifies that the performed scan has no violations",
                extendedDescription = "Verifies that the accessibility report stored in the context " +
                        "contains zero violations of any kind. " +
                        "Data and object fields are not used. " +
                        "Use this sub-action for a strict all-or-nothing assertion; " +
                        "use 'Verify accessibility impact level' if you want to tolerate lower-severity violations.",
                dataFieldOptions = @JosfDataFieldOptions(hidden = true),
                objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
        ),
        @JosfSubAction(
                name = "Verify accessibility rule",
                subActionId = "acc-verify-rule",
                description = "Verifies that there are no violations on a specific rule",
                extendedDescription = "Verifies that the stored accessibility report has no violations " +
                        "for a specific axe-core rule. " +
                        "Data field must contain the rule id (string, case-insensitive, e.g. 'color-contrast', 'image-alt'); " +
                        "object field is not used. " +
                        "Use this sub-action when you need to assert compliance with one particular rule " +
                        "rather than all rules.",
                dataFieldOptions = @JosfDataFieldOptions(hidden = false, label = "Rule id"),
                objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
        ),
        @JosfSubAction(
                name = "Verify accessibility impact level",
                subActionId = "acc-verify-impact-level",
                description = "Verifies that there are no violations on the given impact level (or higher)",
                extendedDescription = "Verifies that the stored accessibility report contains no violations " +
                        "at or above the specified impact level. " +
                        "Data field must be one of: 'critical', 'serious', 'moderate', or 'minor' " +
                        "(case-insensitive); object field is not used. " +
                        "The severity order is critical > serious > moderate > minor, " +
                        "so specifying 'serious' also catches critical violations. " +
                        "Returns an error if the given impact level is not one of the four valid values.",
                dataFieldOptions = @JosfDataFieldOptions(hidden = false, label = "Impact level"),
                objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
        ),
})
public class VerifyAccessibility extends WebAction {

    // Report read fresh from the context on every execute call; only its rule list is used here.
    private AccessibilityReport report;
    // Only rules whose state equals "violation" exactly. All three sub-actions count from this
    // list, so other states never count against any check.
    private List<Rule> allViolations;
    // Severity order by index, most severe first: critical is 0 and minor is 3. The impact-level
    // check depends on this order, so reordering the list changes which violations count.
    private List<String> impactLevels = Arrays.asList("critical", "serious", "moderate", "minor");
    // Shared result state. Each sub-action writes status and appends to message, and the finally
    // block in execute reports both.
    Status status;
    StringBuilder message;


    @Override
    public BaseAction execute() {
        // Reset on each run so one execution's status and text do not carry into the next. If the
        // sub-action id matches no case, the result stays UNDEFINED with an empty message.
        status = Status.UNDEFINED;
        message = new StringBuilder();
        try {
            report = getContext().getAccessibilityReport();
            // The filtered list is built before the switch, so every sub-action counts from the
            // same set of violations.
            allViolations = report.getRules().stream().filter(rule -> "violation".equals(rule.getState())).toList();

            String action = getSubActionId();
            switch (action) {
                case "acc-verify-no-violations":
                    subActionNoViolations();
                    break;
                case "acc-verify-rule":
                    // The data field is lowercased here, so user input such as "Color-Contrast"
                    // becomes "color-contrast" before the comparison.
                    String rule = getData().toString().toLowerCase();
                    subActionRule(rule);
                    break;
                case "acc-verify-impact-level":
                    String impactLevel = getData().toString().toLowerCase();
                    subActionImpactLevel(impactLevel);
                    break;
            }
        } catch (ApplicationUnderTestException e) {
            status = Status.ERROR;
            message.append(e.getLocalizedMessage());
        } finally {
            // Runs on success and after a caught ApplicationUnderTestException, so a result is set
            // in both cases; in the error case the message holds the exception text.
            setResult(status, message.toString());
        }
        return this;
    }

    private void subActionImpactLevel(String impact) {
        // Any value outside the four levels gives -1 and an ERROR result, and the report is not
        // checked.
        int expectedImpactLevel = impactLevels.indexOf(impact.toLowerCase());
        if (expectedImpactLevel == -1) {
            status = Status.ERROR;
            message.append(String.format("The given expected impact level %s is not valid. Please give any of: %s", impact, impactLevels.toString()));
            return;
        }

        // Counts violations whose impact index is at or below the requested one, meaning as severe
        // or worse. For example, "serious" has index 1, so critical (0) and serious (1) violations
        // count, while moderate (2) and minor (3) do not.
        long numberOfResultsHigherThanExpectedImpactLevel = allViolations.stream().filter(rule -> impactLevels.indexOf(rule.getImpact().toLowerCase()) <= expectedImpactLevel).count();

        if (numberOfResultsHigherThanExpectedImpactLevel == 0) {
            status = Status.PASS;
            message.append(String.format("There are no violations found with an impact of %s or greater", impact));
        } else {
            status = Status.FAIL;
            message.append(String.format("There are %d violations found with an impact of %s or greater", numberOfResultsHigherThanExpectedImpactLevel, impact));
        }

    }


    private void subActionRule(String ruleId) {

        // The data value is lowercased and must equal the rule's id exactly. Several violations
        // with that id add up to the count reported in the message.
        long actualNumberOfFoundRules = allViolations.stream().filter(rule -> ruleId.toLowerCase().equals(rule.getId())).count();
        if (actualNumberOfFoundRules == 0) {
            status = Status.PASS;
            message.append(String.format("There are no violations found on the rule %s", ruleId));
        } else {
            status = Status.FAIL;
            message.append(String.format("There are %d violations found on the rule %s", actualNumberOfFoundRules, ruleId));
        }
    }

    private void subActionNoViolations() {
        long actualNumberOfFoundViolations = allViolations.size();
        if (actualNumberOfFoundViolations == 0) {
            status = Status.PASS;
            message.append("There are no violations found");
        } else {
            status = Status.FAIL;
            // The FAIL message lists the ids of every violated rule, joined by commas. The same id
            // can appear more than once.
            List<String> violatedRules = allViolations.stream().map(rule -> rule.getId()).toList();
            message.append(String.format("There are %d violations found on the rule(s) %s", actualNumberOfFoundViolations, StringUtils.join(violatedRules, ",")));
        }
    }
}
