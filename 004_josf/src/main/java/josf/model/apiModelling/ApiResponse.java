/*
 * Public fields of a received response: headers, cookies and body start non-null and empty, and
 * statusCode stays 0 until set.
 */
package josf.model.apiModelling;

import java.util.ArrayList;
import java.util.List;

import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;

/** The response a sent request got. */
public class ApiResponse {
	public int statusCode;
	public List<Header> headers = new ArrayList<>();
	public List<Cookie> cookies = new ArrayList<>();
	public Body body = new Body();
}
