/*
 * Compares the last database query's execution time in milliseconds with the expectation in the
 * data field. The data may carry a leading comparison operator. ActionOperator splits the operator
 * from the value and performs the comparison.
 */
package actions.verify;

import actions.ActionOperator;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.database.DatabaseAction;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;

@JosfAction(
        name = "Verify query response time",
        actionId = "db-verify-query-response-time",
        subActions = {},
        description = "Verifies with exact value or >, <, =>, =< than given value.",
        extendedDescription = "Verifies the execution time (in milliseconds) of the last query against an expected value using a comparison operator. Data: expected time in ms, optionally prefixed with an operator (=, >, <, =>, =<; default =). Object: not used. Use to assert that a query completes within a performance threshold, e.g. '< 500' to require the query to finish in under 500 ms.",
        category = "1. Common",
        actionPack = "Database actions",
        version = 2
)
public class VerifyQueryResponseTime extends DatabaseAction {

    @Override
    public BaseAction execute() {
        // An INFO result is set first, so the step has a result even if an unchecked exception
        // escapes later.
        setResult(Status.INFO, "");
        // If the last query's time cannot be read, the step fails; nothing is compared.
        long actualResponseTime = 0L;
        try {
            actualResponseTime = getContext().getQueryResponse().getExecutionTime();
        } catch (ApplicationUnderTestException e) {
            Logger.getLogger(VerifyQueryResponseTime.class).error("Error getting the API response", e);
            // The step stops here. Operator parsing and comparison run only when the execution
            // time could be read.
            setResult(Status.FAIL, e.getMessage());
            return this;
        }
        try {
            // The operator is read before the value because getValue needs it to strip the
            // operator from the data text.
            String operator = ActionOperator.getOperator(getData().toString());
            Comparable expectedValue = ActionOperator.getValue(getData().toString(),operator);

            // A mismatch throws AssertionError, which becomes FAIL. A data value that is not
            // numeric throws NumberFormatException, which becomes ERROR.
            ActionOperator.match(actualResponseTime, expectedValue, operator);

            // The pass message repeats the raw data text, operator included, next to the measured
            // milliseconds.
            String resultMessage = "Expectation: ["+ getData().toString() + "]" + " Actual: ["+ actualResponseTime +"]";
            setResult(Status.PASS,resultMessage);
        } catch (AssertionError fail) {
            setResult(Status.FAIL, fail.getMessage());
        } catch (NumberFormatException error) {
            setResult(Status.ERROR, error.getMessage());
        }

        return this;
    }
}
