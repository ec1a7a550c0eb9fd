package josf.model.testStep;

/** The steps run in one iteration of a step group. */
public class TrackingGroup {
	public TestStep[] testSteps;
}
