package josf.model.apiModelling.components;

/** One HTTP header. */
public class Header {
	public String key;
	public String value;
}
