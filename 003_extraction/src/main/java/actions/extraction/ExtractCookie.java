/*
 * Copies one attribute of a named cookie into a test buffer. execute reads the cookie name from
 * the object strategy and the buffer name from the data. getCookieByName then searches the list
 * that getCookies picks from either the sent request or the response, and getCookieItemBySubAction
 * uses the sub-action id to choose which cookie field to return. The chosen value is stored under
 * the buffer name and echoed in an INFO result, while any exception along the way turns the result
 * into FAIL with its message.
 */
package actions.extraction;

import java.util.List;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.model.apiModelling.components.Cookie;
import josf.test.ApplicationUnderTestException;

@JosfAction(
		name = "Api cookie",
		description = "Set a buffer value based on the given cookie name",
		category = "1. Common",
		actionPack = "API call actions",
		actionId = "api-cookie",
		version = 2,
		subActions = {
			@JosfSubAction(
					name = "Extract value",
					subActionId = "api-cookie-extract-value",
					description = "Get the value of a cookie",
					extendedDescription = "Extracts the value of the named cookie and stores it in the given buffer. Data: buffer name; "
							+ "Object: cookie name (case-insensitive). Option 'On sent request' (default false): set true to read from "
							+ "the sent request cookies instead of the response cookies. Fails if the cookie is not found.",
					options = @JosfActionOption(description="Toggle this on to extract the request cookie, instead of the response cookie",initialValue="false",name="On sent request",type=Boolean.class)
			),
			@JosfSubAction(
					name = "Extract domain",
					subActionId = "api-cookie-extract-domain",
					description = "Get the domain of a cookie",
					extendedDescription = "Extracts the domain attribute of the named cookie and stores it in the given buffer. Data: "
							+ "buffer name; Object: cookie name (case-insensitive). Option 'On sent request' (default false): set true "
							+ "to read from the sent request cookies instead of the response cookies. Fails if the cookie is not found.",
					options = @JosfActionOption(description="Toggle this on to extract the request cookie, instead of the response cookie",initialValue="false",name="On sent request",type=Boolean.class)
			),
			@JosfSubAction(
					name = "Extract path",
					subActionId = "api-cookie-extract-path",
					description = "Get the path of a cookie",
					extendedDescription = "Extracts the path attribute of the named cookie and stores it in the given buffer. Data: buffer "
							+ "name; Object: cookie name (case-insensitive). Option 'On sent request' (default false): set true to read "
							+ "from the sent request cookies instead of the response cookies. Fails if the cookie is not found.",
					options = @JosfActionOption(description="Toggle this on to extract the request cookie, instead of the response cookie",initialValue="false",name="On sent request",type=Boolean.class)
			),
			@JosfSubAction(
					name = "Extract expiry date",
					subActionId = "api-cookie-extract-expiry-date",
					description = "Get the expiry date of a cookie",
					extendedDescription = "Extracts the expiry date of the named cookie and stores it in the given buffer. Data: buffer "
							+ "name; Object: cookie name (case-insensitive). Option 'On sent request' (default false): set true to read "
							+ "from the sent request cookies instead of the response cookies. Fails if the cookie is not found.",
					options = @JosfActionOption(description="Toggle this on to extract the request cookie, instead of the response cookie",initialValue="false",name="On sent request",type=Boolean.class)
			),
			@JosfSubAction(
					name = "Extract max age",
					subActionId = "api-cookie-extract-max-age",
					description = "Get the max age of a cookie",
					extendedDescription = "Extracts the max-age attribute of the named cookie and stores it in the given buffer. Data: buffer "
							+ "name; Object: cookie name (case-insensitive). Option 'On sent request' (default false): set true to read "
							+ "from the sent request cookies instead of the response cookies. Fails if the cookie is not found.",
					options = @JosfActionOption(description="Toggle this on to extract the request cookie, instead of the response cookie",initialValue="false",name="On sent request",type=Boolean.class)
			),
			@JosfSubAction(
					name = "Extract http only",
					subActionId = "api-cookie-extract-http-only",
					description = "Get the http only of a cookie",
					extendedDescription = "Extracts the HttpOnly flag (boolean) of the named cookie and stores it in the given buffer. "
							+ "Data: buffer name; Object: cookie name (case-insensitive). Option 'On sent request' (default false): set "
							+ "true to read from the sent request cookies instead of the response cookies. Fails if the cookie is not found.",
					options = @JosfActionOption(description="Toggle this on to extract the request cookie, instead of the response cookie",initialValue="false",name="On sent request",type=Boolean.class)
			),
			@JosfSubAction(
					name = "Extract secure",
					subActionId = "api-cookie-extract-secure",
					description = "Get the secure of a cookie",
					extendedDescription = "Extracts the Secure flag (boolean) of the named cookie and stores it in the given buffer. Data: "
							+ "buffer name; Object: cookie name (case-insensitive). Option 'On sent request' (default false): set true to "
							+ "read from the sent request cookies instead of the response cookies. Fails if the cookie is not found.",
					options = @JosfActionOption(description="Toggle this on to extract the request cookie, instead of the response cookie",initialValue="false",name="On sent request",type=Boolean.class)
			)
		}
)
public class ExtractCookie extends ApiAction{

	// Starts with an empty INFO result so a successful step carries no message from a previous
	// run; the later setResult calls replace it with either the stored value or the failure
	// message.
	public BaseAction execute() {
		setResult(Status.INFO, "");
		try {
			// The object strategy holds the cookie name, e.g. SESSIONID, while the data field
			// holds the name of the buffer to fill; both are taken as text through toString.
			final String targetCookieName = getObject().getObjectStrategy().toString();
			final String bufferName = getData().toString();
			// The lookup runs before the field is chosen, so a missing cookie fails the step
			// before the sub-action id is read at all.
			final Cookie cookie = getCookieByName(targetCookieName);
			Object cookieItem = getCookieItemBySubAction(cookie);

			// The field is stored exactly as getCookieItemBySubAction returns it, without being
			// converted to text here.
			getContext().addBuffer(bufferName, cookieItem);
			// String concatenation prints a null field as the word null, so a cookie without, for
			// example, a domain still reports an INFO result.
			setResult(Status.INFO, "Set "+bufferName+" to value "+cookieItem);
		}catch(Throwable e) {
			setResult(Status.FAIL, e.getMessage());
		}
		
		return this;
	}
	
	// Returns the sent request's cookies when the option is true and the response's cookies
	// otherwise. The option value is unboxed, so a null value throws NullPointerException,
	// which execute reports as FAIL.
	List<Cookie> getCookies() throws IllegalArgumentException, ApplicationUnderTestException {

        final boolean onRequest = getOption("On sent request", Boolean.class);
        if (onRequest) return getAUT().sentRequest.cookies;
        else return getAUT().response.cookies;
    }
	
	// Compares names with equalsIgnoreCase and keeps only the first match in list order, so with
	// cookies named Token and token the earlier one wins. An empty list or no match throws an
	// IllegalArgumentException that names the cookie.
	private Cookie getCookieByName(String cookieName)throws IllegalArgumentException, ApplicationUnderTestException {
        return getCookies().stream().filter(x-> x.name.equalsIgnoreCase(cookieName)).findFirst()
        		.orElseThrow(() -> new IllegalArgumentException("Cookie " + cookieName + " not found in cookiejar"));
	}

	// Maps the current sub-action id to one cookie field. The id is lowercased before matching, so
	// API-COOKIE-EXTRACT-PATH selects the path just as the declared lowercase id does. Any id not
	// listed throws IllegalArgumentException, and a null id throws NullPointerException from
	// toLowerCase; execute turns both into FAIL.
	private Object getCookieItemBySubAction(Cookie cookie) {
		final String subAction = getSubActionId();
		switch(subAction.toLowerCase()){
			case "api-cookie-extract-value":
				return cookie.value;
			case "api-cookie-extract-domain":
				return cookie.domain;
			case "api-cookie-extract-path":
				return cookie.path;
			case "api-cookie-extract-expiry-date":
				return cookie.expiryDate;
			case "api-cookie-extract-max-age":
				return cookie.maxAge;
			case "api-cookie-extract-http-only":
				return cookie.isHttpOnly;
			case "api-cookie-extract-secure":
				return cookie.isSecured;
			default:
				throw new IllegalArgumentException("Cookie SubAction "+subAction+" not supported");
		}
	}
}
