package josf.model.apiModelling.components;

/** A cookie of a request, a response or the context's cookie jar. */
public class Cookie {
	public String name;
	public String value;
	public String comment;
	public String domain;
	public String path;
	/** The max age in seconds, as text. */
	public String expiryDate;
	public boolean enabled;
	public boolean isHttpOnly;
	public boolean isSecured;
	public int maxAge;
	public int version;
}
