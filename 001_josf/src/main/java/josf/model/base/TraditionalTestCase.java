package josf.model.base;

import josf.model.testStep.TestStep;

/** A test case with its steps. */
public class TraditionalTestCase {
    public String id;
    public String title;
    public String description;
    public TestStep[] steps;
    public PostCondition postCondition;
    public boolean skip;
}
