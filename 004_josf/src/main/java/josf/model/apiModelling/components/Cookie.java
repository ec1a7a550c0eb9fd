package josf.model.apiModelling.components;

import java.net.HttpCookie;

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

	public static Cookie of(HttpCookie httpCookie) {
		Cookie cookie = new Cookie();
		cookie.name = httpCookie.getName();
		cookie.value = httpCookie.getValue();
		cookie.comment = httpCookie.getComment();
		cookie.domain = httpCookie.getDomain();
		cookie.enabled = true;
		cookie.maxAge = (int) httpCookie.getMaxAge();
		// expiryDate holds the max age in seconds as text, e.g. 3600 becomes "3600".
		cookie.expiryDate = Long.toString(httpCookie.getMaxAge());
		cookie.isHttpOnly = httpCookie.isHttpOnly();
		cookie.isSecured = httpCookie.getSecure();
		cookie.version = httpCookie.getVersion();
		cookie.path = httpCookie.getPath();
		return cookie;
	}
}
