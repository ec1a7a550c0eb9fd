/*
 * Asserts that a path matches no node in the last response body or the last sent request body, and
 * reports PASS, FAIL or ERROR. The object field supplies the path expression. The body is tried as
 * JSON first, then as XML, and anything else is an error. An invalid path expression counts as a
 * pass.
 */
package actions.verify;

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
import josf.object.strategy.WebObjectStrategy;
import josf.test.ApplicationUnderTestException;
import josf.util.PathParser;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.xml.sax.SAXException;

@JosfAction(
        name = "Verify node not present",
        actionId = "api-verify-node-not-present",
        description = "Verify whether a node is not present in the last json or xml response",
        category = "1. Common",
        actionPack = "API call actions",
        version = 2,
        subActions = {
                @JosfSubAction(
                        name = "Verify node not present on response",
                        subActionId = "api-verify-node-not-present-on-response",
                        description = "Perform the test on the incomming response",
                        extendedDescription = "Asserts that no node matching the given path exists in the " +
                                "last received response body (JSON or XML). " +
                                "Data: not used; Object: JSONPath or XPath expression. " +
                                "Also passes when the path expression itself is invalid (InvalidPathException). " +
                                "Fails if one or more matching nodes are found."
                ),
                @JosfSubAction(
                        name = "Verify node not present on request",
                        subActionId = "api-verify-node-not-present-on-request",
                        description = "Perform the test on the outgoing request",
                        extendedDescription = "Asserts that no node matching the given path exists in the " +
                                "last sent request body (JSON or XML). " +
                                "Data: not used; Object: JSONPath or XPath expression. " +
                                "Also passes when the path expression itself is invalid (InvalidPathException). " +
                                "Fails if one or more matching nodes are found."
                )
        }
)
public class VerifyNodeNotPresent extends ApiAction {

    @Override
    public BaseAction execute() {
        // An INFO result is set first, so the step has a result even if an exception not caught
        // below escapes.
        setResult(Status.INFO, "");
        try {

            String subAction = getSubActionId();
            // The response is checked when the sub-action id is the response id, empty or null.
            // Any other id, including the request id, checks the sent request.
            boolean onResponse = "api-verify-node-not-present-on-response".equals(subAction)
                              || "".equals(subAction)
                              || null == subAction;


            // Without an object strategy there is no path to evaluate. The
            // IllegalArgumentException thrown here is caught below and becomes ERROR.
            WebObjectStrategy objectStrategy = getObject().getObjectStrategy();
            if (objectStrategy == null) {
                throw new IllegalArgumentException("There must be a valid object location set in the object field");
            }
            String objectPath = objectStrategy.toString();

            // Picks which message body the path is run against, based on the sub-action decided
            // above.
            Body body = onResponse ? getAUT().response.body : getAUT().sentRequest.body;
            

            // JSON is tested before XML, so a body that can be parsed as JSON is never evaluated
            // with XPath.
            if (PathParser.isJsonParsable(body)) {
                JsonArray array = PathParser.parseJson(objectPath, body.content);
                MatcherAssert.assertThat(array.size(), Matchers.is(0));
            } else if (PathParser.isXmlParsable(body)) {
                // Wrapping the expression makes XPath return a number rather than nodes. For
                // example, "//item" becomes "count(//item)", and a result of "0" passes the
                // assertion.
                objectPath = "count(" + objectPath + ")";    // Let the XPath return the number of matching nodes
                String count = PathParser.parseXml(objectPath, body.content);
                MatcherAssert.assertThat(Integer.parseInt(count), Matchers.is(0));
            } else {
                throw new IllegalArgumentException("Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry.");
            }

            setResult(Status.PASS, "Node not available.");
        } catch (InvalidPathException e) {
            setResult(Status.PASS, "Node not available.");
        } catch (AssertionError e) {
            setResult(Status.FAIL, e.getMessage());
        } catch (ApplicationUnderTestException | IllegalArgumentException | IOException | ParserConfigurationException | SAXException | XPathExpressionException e) {
            setResult(Status.ERROR, e.getMessage());
        }

        return this;
    }

  
}
