package josf.object.strategy;

/**
 * An object locator parsed from "name=location" text. It keeps the full text, which is also its
 * string form.
 */
public abstract class ObjectStrategy {

	private String strategyLocation;

	public void setStrategyLocation(String strategyLocation) {
		this.strategyLocation = strategyLocation;
	}

	/** The text before the first "=", or the whole text when there is none. */
	public String getStrategy() {
		return strategyLocation.split("=", 2)[0];
	}

	/** The text after the first "=", or null when there is none. */
	public String getLocation() {
		String[] parts = strategyLocation.split("=", 2);
		return parts.length > 1 ? parts[1] : null;
	}

	@Override
	public String toString() {
		return strategyLocation;
	}
}
