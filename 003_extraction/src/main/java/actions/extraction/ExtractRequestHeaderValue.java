/*
 * Copies one header value from the last sent request into a buffer; the data string names both the
 * buffer and the header as bufferName=headerKey.
 */
package actions.extraction;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.model.apiModelling.components.Header;

@JosfAction(
		name = "Extract header from request", 
		actionId = "api-extract-header-from-request",
		description = "Set a buffer value based on the given header key on the sent request.",
		extendedDescription = "Extracts a header value from the last sent API request and stores it in a buffer. Data: "
				+ "'bufferName=headerKey' (e.g. token=Authorization); Object: not used. The header lookup is case-insensitive and "
				+ "surrounding quotes are stripped from the value. Fails if the header is not present in the sent request.",
		category = "1. Common",
		actionPack = "API call actions",
		version = 2)
public class ExtractRequestHeaderValue extends ApiAction{

	@Override
	public BaseAction execute() {
		setResult(Status.INFO,"");
		try {
			final String testData = getData().toString();
			String bufferName = testData.split("=", 2)[0];
			// Only the first equals sign separates the two parts, so auth=x=y looks up header x=y.
			// Data lacking an equals sign throws an index error, which the catch turns into FAIL.
			final String targetHeader = testData.split("=",2)[1];
			
			final Header foundHeader = getAUT().sentRequest.headers
					.stream()
					.filter(header->header!=null && header.key.equalsIgnoreCase(targetHeader))
					.findFirst()
					.orElseThrow(()-> new IllegalArgumentException(String.format("Header `%s` not found in response headers", targetHeader)));
			// Every double quote in the value is removed, wherever it occurs, before the value is
			// stored.
			final String headerValue = foundHeader.value.replaceAll("\"", "");
			getContext().addBuffer(bufferName, headerValue);
			setResult(Status.INFO, String.format("Set `%s` to value `%s`", bufferName, headerValue));
		}catch(Throwable e) {
			setResult(Status.FAIL, e.getMessage());
		}
		
		return this;
	}

}
