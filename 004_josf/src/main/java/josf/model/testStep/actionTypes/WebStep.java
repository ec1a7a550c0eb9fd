package josf.model.testStep.actionTypes;

import java.util.List;
import java.util.Map;

/** A web action step: action and sub-action ids, object locator, test data and options. */
public class WebStep {
	public String userDescription;
	public String actionId;
	public String subActionId;
	public TestObject object;
	public TestData testdata;
	/** Each option is an object with a name and a value. */
	public List<Map<String, Object>> options;

	public static class TestObject {
		public String type;
		public String object;
	}

	public static class TestData {
		public String type;
		public String data;
	}
}
