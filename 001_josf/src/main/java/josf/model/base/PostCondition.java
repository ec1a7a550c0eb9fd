package josf.model.base;

import josf.model.testStep.TestStep;

/** Steps run after a test case; with failOnError their failure counts towards the result. */
public class PostCondition {
    public boolean failOnError;
    public TestStep[] steps;
}
