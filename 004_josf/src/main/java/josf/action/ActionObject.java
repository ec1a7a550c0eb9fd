package josf.action;

import josf.object.strategy.ObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

/**
 * The object field of a step: its text and the strategy it was parsed into.
 */
public class ActionObject {

	private final String text;
	private final ObjectStrategy strategy;

	public ActionObject(String text, ObjectStrategy strategy) {
		this.text = text;
		this.strategy = strategy;
	}

	/** The parsed locator, or null when the object field is blank. */
	public WebObjectStrategy getObjectStrategy() {
		return (WebObjectStrategy) strategy;
	}

	/** Database actions read the object field as a column name. */
	public String getColumnName() {
		return text;
	}
}
