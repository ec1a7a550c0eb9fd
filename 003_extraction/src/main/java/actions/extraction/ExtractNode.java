/*
 * Extracts a node from the body of the last response or sent request and stores it in a buffer.
 * execute picks the body by sub-action. With no path it stores the whole body; otherwise it
 * evaluates the path as JSONPath when PathParser reports JSON, or as XPath when it reports XML,
 * and formatJsonNode turns JSON matches into text. Parse errors and path-syntax errors end as
 * ERROR, while missing nodes and unusable bodies end as FAIL.
 */
package actions.extraction;

import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.InvalidPathException;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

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

@JosfAction(name = "Extract node", description = "Set a buffer value from a JSON or XML response using JSONPath or XML Path.\nDiscarding the object field will "
		+ "set the entire response to the given buffer name as value.", actionId = "api-extract-node", subActions = {
				@JosfSubAction(name = "Extract node on response", subActionId = "api-extract-node-on-response", description = "Perform the extraction on the incomming response",
						extendedDescription = "Extracts a node from the last received response body (JSON or XML) using JSONPath or XPath "
								+ "and stores the result in the buffer. Data: buffer name; Object: JSONPath (e.g. $.items[0].id) or XPath "
								+ "expression — leave empty to capture the entire response body. Returns a single value if one match, or a "
								+ "pretty-printed array for multiple matches. Fails if the path returns no results."),
				@JosfSubAction(name = "Extract node on request", subActionId = "api-extract-node-on-request", description = "Perform the extraction on the outgoing request",
						extendedDescription = "Extracts a node from the last sent request body (JSON or XML) using JSONPath or XPath and "
								+ "stores the result in the buffer. Data: buffer name; Object: JSONPath or XPath expression — leave empty "
								+ "to capture the entire request body. Returns a single value if one match, or a pretty-printed array for "
								+ "multiple matches. Fails if the path returns no results.") }, category = "1. Common", actionPack = "API call actions", version = 2)
public class ExtractNode extends ApiAction {

	public BaseAction execute() {
		setResult(Status.INFO, "");
		// A missing object or object strategy gives an empty path, which selects the whole-body
		// branch below.
		String objectPath = getObject() != null ? getObject().getObjectStrategy() != null ? getObject().getObjectStrategy().toString() : "" : "";
		try {
			final String subAction = getSubActionId();
			// A null or empty sub-action id is treated as the response sub-action; any other id,
			// including the request one, reads the sent request body.
			boolean onResponse = "api-extract-node-on-response".equals(subAction) || "".equals(subAction)
					|| null == subAction;
			final Body body = onResponse ? getAUT().response.body : getAUT().sentRequest.body;
			Object bufferValue;

			// A path made only of whitespace counts as empty, so the raw body content is stored
			// without any parsing.
			if (objectPath.trim().length() == 0) {
				bufferValue = body.content;
			} else if (PathParser.isJsonParsable(body)) {
				JsonArray matches = PathParser.parseJson(objectPath, body.content);

				if (matches == null || matches.size() == 0) {
					throw new IllegalArgumentException(String.format("Node not found with path `%s`", objectPath));
				} else if (matches.size() == 1) {
					Object node = matches.getValue(0);

					// Double quotes inside a single string match are escaped with a backslash, so
					// each quote in the stored text is written as backslash-quote. The string then
					// passes through formatJsonNode unchanged.
					if (node instanceof String)
						node = ((String) node).replace("\"", "\\\"");
					bufferValue = formatJsonNode(node);
				} else {
					// Several matches are stored together as one pretty-printed JSON array rather
					// than as one value per match.
					bufferValue = formatJsonNode(matches);
				}
			} else if (PathParser.isXmlParsable(body)) {
				// The XPath result is stored as PathParser returns it, with no empty-result check
				// here.
				bufferValue = PathParser.parseXml(objectPath, body.content);
			} else {
				throw new IllegalArgumentException(
						"Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry.");
			}

			getContext().addBuffer(getData().toString(), bufferValue);
			setResult(Status.INFO, String.format("Set `%s` to value `%s`", getData().toString(), bufferValue));
		} catch (InvalidJsonException | InvalidPathException | SAXException | XPathExpressionException | UnsupportedOperationException e) {
			setResult(Status.ERROR, e.getMessage());
		} catch (ApplicationUnderTestException | IllegalArgumentException | ParserConfigurationException
				| IOException e) {
			setResult(Status.FAIL, e.getMessage());
		}
		return this;
	}

	/**
	 * Formats a JSON node for storing in a buffer.
	 * 
	 * @param jsonNode
	 * @return Pretty-printed JSON for arrays and objects; any other value is
	 *         returned unchanged.
	 */
	private Object formatJsonNode(Object jsonNode) {
		if (jsonNode instanceof JsonArray) {
			return ((JsonArray) jsonNode).encodePrettily();
		} else if (jsonNode instanceof JsonObject) {
			return ((JsonObject) jsonNode).encodePrettily();
		} else {
			return jsonNode;
		}
	}

}
