/*
 * Public fields of a request to send: headers, cookies and body start non-null and empty, while
 * method and url stay null until set.
 */
package josf.model.apiModelling;

import java.util.ArrayList;
import java.util.List;

import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;

/** A request that an API step sends. */
public class SendableRequest {
	public String method;
	public String url;
	public List<Header> headers = new ArrayList<>();
	public List<Cookie> cookies = new ArrayList<>();
	public Body body = new Body();
}
