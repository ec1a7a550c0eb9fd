/*
 * Counts the nodes that a JSONPath or XPath expression selects in the body of the last response or
 * sent request, and stores the count in a buffer. The choice of body, the JSON-before-XML check
 * and the split between ERROR and FAIL results follow the same pattern as node extraction. The
 * JSON count is the size of the match array, while the XML count is computed by XPath itself.
 */
package actions.extraction;

import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.InvalidPathException;

import io.vertx.core.json.JsonArray;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.model.apiModelling.components.Body;
import josf.test.ApplicationUnderTestException;
import josf.util.PathParser;

import org.xml.sax.SAXException;

@JosfAction(name = "Extract node count", description = "Counts the number of nodes, by the given JSONPath or XML Path", actionId = "api-extract-node-count", subActions = {
		@JosfSubAction(name = "Extract node count on response", subActionId = "api-extract-node-count-on-response", description = "Perform the count on the incomming response",
				extendedDescription = "Counts the number of nodes matching the given path in the last received response body (JSON or XML) "
						+ "and stores the integer result in the buffer. Data: buffer name; Object: JSONPath or XPath expression. For JSON "
						+ "the count equals the result array size; for XML a count() wrapper is applied automatically."),
		@JosfSubAction(name = "Extract node count on request", subActionId = "api-extract-node-count-on-request", description = "Perform the count on the outgoing request",
				extendedDescription = "Counts the number of nodes matching the given path in the last sent request body (JSON or XML) "
						+ "and stores the integer result in the buffer. Data: buffer name; Object: JSONPath or XPath expression. For JSON "
						+ "the count equals the result array size; for XML a count() wrapper is applied automatically.") }, category = "1. Common", actionPack = "API call actions", version = 2)
public class ExtractNodeCount extends ApiAction {

	public BaseAction execute() {
		setResult(Status.INFO, "");
		String objectPath = getObject() != null ? getObject().getObjectStrategy() != null ? getObject().getObjectStrategy().toString() : "" : "";
		try {
			final String subAction = getSubActionId();
			// A null or empty sub-action id falls back to the response body; any other id reads
			// the sent request body.
			boolean onResponse = "api-extract-node-count-on-response".equals(subAction) || "".equals(subAction)
					|| null == subAction;
			final Body body = onResponse ? getAUT().response.body : getAUT().sentRequest.body;

			Object nodeCount;

			// With no path, the body content itself is stored rather than a number, so the buffer
			// then holds the whole body.
			if (objectPath.trim().length() == 0) {
				nodeCount = body.content;
			} else if (PathParser.isJsonParsable(body)) {
				final JsonArray matches = PathParser.parseJson(objectPath, body.content);
				// The count is the array size, e.g. $.items[*] over three items stores 3.
				nodeCount = matches.size();
			} else if (PathParser.isXmlParsable(body)) {
				// Wrapping the path in count() makes XPath return the number directly, e.g. //item
				// becomes count(//item). The result is stored in whatever form PathParser.parseXml
				// returns it.
				objectPath = "count(" + objectPath + ")";
				nodeCount = PathParser.parseXml(objectPath, body.content);
			} else {
				throw new IllegalArgumentException(
						"Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry.");
			}
			
			getContext().addBuffer(getData().toString(), nodeCount);
			setResult(Status.INFO, String.format("Set `%s` to value `%s`", getData().toString(), nodeCount));

		} catch (InvalidJsonException | SAXException | XPathExpressionException | UnsupportedOperationException
				| InvalidPathException e) {
			setResult(Status.ERROR, e.getMessage());
		} catch (ApplicationUnderTestException | IllegalArgumentException | ParserConfigurationException
				| IOException e) {
			setResult(Status.FAIL, e.getMessage());
		}
		return this;
	}
	
}
