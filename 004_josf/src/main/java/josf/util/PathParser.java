/*
 * Tells whether a body's content is JSON or XML and evaluates paths over raw content: JSONPath
 * through Jayway with one shared configuration, XPath through the JDK's DOM parser and XPath
 * engine. The two detection methods parse the whole content and give false on a null body, null
 * content or unparsable input instead of throwing.
 */
package josf.util;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import josf.model.apiModelling.components.Body;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Tells which format a body parses as, and evaluates a JSONPath (every match) or an XPath (text).
 */
public class PathParser {

	/**
	 * ALWAYS_RETURN_LIST makes a definite path such as $.id over {"id":1} give [1] rather than 1,
	 * so the result can be read as a List; SUPPRESS_EXCEPTIONS turns a missing key into an empty
	 * result instead of an exception.
	 */
	private static final Configuration JSON_PATH_CONFIGURATION = Configuration.defaultConfiguration()
			.addOptions(Option.ALWAYS_RETURN_LIST, Option.SUPPRESS_EXCEPTIONS);

	public static boolean isJsonParsable(Body body) {
		if (body == null || body.content == null) return false;
		try {
			Object value = Json.decodeValue(body.content);
			// A bare scalar such as 42 decodes without error but still gives false; only objects
			// and arrays count as JSON here.
			return value instanceof io.vertx.core.json.JsonObject || value instanceof JsonArray;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Every match of the path; a malformed path throws InvalidPathException. */
	public static JsonArray parseJson(String path, String content) {
		List<?> matches = JsonPath.using(JSON_PATH_CONFIGURATION).parse(content).read(path);
		return matches == null ? new JsonArray() : new JsonArray(matches);
	}

	public static boolean isXmlParsable(Body body) {
		if (body == null || body.content == null) return false;
		try {
			parseDocument(body.content);
			return true;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			return false;
		}
	}

	/** The text value of the XPath; count(...) gives a number. A path that selects no node throws IllegalArgumentException. */
	public static String parseXml(String xpath, String content)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		Document document = parseDocument(content);
		XPath path = XPathFactory.newInstance().newXPath();
		XPathEvaluationResult<?> result = path.evaluateExpression(xpath, document);
		// The path is evaluated twice because evaluate alone gives an empty string for no match,
		// the same as for an empty element; count(...) gives a NUMBER result and skips this check.
		if (result.type() == XPathEvaluationResult.XPathResultType.NODESET && ((XPathNodes) result.value()).size() == 0) {
			throw new IllegalArgumentException(String.format("Node not found with path `%s`", xpath));
		}
		// For a node set this is the text of the first matching node in document order.
		return path.evaluate(xpath, document);
	}

	private static Document parseDocument(String content) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		var builder = factory.newDocumentBuilder();
		builder.setErrorHandler(null);
		return builder.parse(new InputSource(new StringReader(content)));
	}
}
