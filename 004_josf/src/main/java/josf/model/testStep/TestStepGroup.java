package josf.model.testStep;

/** A named group of steps, optionally with a condition. */
public class TestStepGroup {
	public String groupName;
	public TestStep[] testSteps;
	public GroupCondition groupCondition;
}
