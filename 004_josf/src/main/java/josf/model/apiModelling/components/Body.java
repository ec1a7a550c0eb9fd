package josf.model.apiModelling.components;

/** The body text of an HTTP message, in JSON or XML. */
public class Body {
	public String content;
}
