/*
 * Checks how TestStep builds its user description and its text form for web, API, group and
 * page-action-reference steps.
 */
package josf.model.testStep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import josf.model.pageObjects.PageActionReference;
import josf.model.testStep.actionTypes.ApiStep;
import josf.model.testStep.actionTypes.WebStep;

import org.junit.jupiter.api.Test;

class TestStepTest {

    /**
     * Builds a typing web step; its action id and sub id join to web-type-text-sub when no
     * description is set.
     */
    static TestStep webStep(String description, String object, String dataType, String data) {
        WebStep web = new WebStep();
        web.userDescription = description;
        web.actionId = "web-type-text";
        web.subActionId = "-sub";
        web.object = new WebStep.TestObject();
        web.object.type = "raw";
        web.object.object = object;
        web.testdata = new WebStep.TestData();
        web.testdata.type = dataType;
        web.testdata.data = data;
        TestStep step = new TestStep();
        step.webAction = web;
        return step;
    }

    @Test
    void userDescriptionsOfEachKindOfStep() {
        assertEquals("Type the name", webStep("Type the name", "id=a", "raw", "x").getUserDescription());
        assertEquals("web-type-text-sub", webStep(null, "id=a", "raw", "x").getUserDescription());

        TestStep api = new TestStep();
        api.apiAction = new ApiStep();
        api.apiAction.requestId = "r1";
        assertEquals("API request reference (id: r1)", api.getUserDescription());

        TestStep group = new TestStep();
        group.testStepGroup = new TestStepGroup();
        group.testStepGroup.groupName = "login";
        group.testStepGroup.testSteps = new TestStep[]{webStep("one", "id=a", "raw", "x"), api};
        // A group puts its name after "Step group:" with no space, then each child as " - " plus
        // its description and a newline, the last child included.
        assertEquals("Step group:login - one\n - API request reference (id: r1)\n", group.getUserDescription());
        assertEquals("No user description", new TestStep().getUserDescription());
    }

    @Test
    void textOfAStepMasksPasswordData() {
        TestStep password = webStep(null, "id=pw", "password", "Secret-123");
        password.result = "PASS";
        password.message = "typed";
        // Password data becomes six asterisks whatever its length, here for a ten-character value;
        // the result PASS does not appear, and in the next step a missing message gives empty
        // backticks.
        assertEquals("`web-type-text` - `id=pw` - `******`: `typed`", password.toString());
        assertEquals("`web-type-text` - `id=a` - `plain`: ``", webStep(null, "id=a", "raw", "plain").toString());

        TestStep reference = new TestStep();
        reference.pageActionReference = new PageActionReference();
        reference.pageActionReference.setPageActionId("log-in");
        // With no ran steps a reference prints its page action id; once steps have run, their
        // texts are joined with no separator.
        assertEquals("log-in", reference.toString());
        reference.pageActionReference.getRanSteps().add(webStep(null, "id=a", "raw", "1"));
        reference.pageActionReference.getRanSteps().add(webStep(null, "id=b", "raw", "2"));
        assertEquals("`web-type-text` - `id=a` - `1`: ```web-type-text` - `id=b` - `2`: ``", reference.toString());
    }
}
