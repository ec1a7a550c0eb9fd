package josf.model.testStep;

/** The condition of a step group. A datasheet condition keeps one TrackingGroup per iteration. */
public class GroupCondition {
	public ConditionType conditionType;
	public TrackingGroup[] listOfIterations;

	public static class ConditionType {
		public String value;
	}
}
