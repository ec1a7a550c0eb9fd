/*
 * Runs single steps through TestServer on a context and checks buffer substitution, template
 * functions, error answers and step options. A buffer set by one step is read by later steps of
 * the same context, so the order of steps within each test matters. The IBAN test calls
 * ActionRoutes.translateBuffers directly without a context.
 */
package nl.sellavik.receivePorts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import webApp.ApiTestServer;
import webApp.TestServer;

class ActionRoutesTest {

    @Test
    void stepDataGetsBuffersAndFunctionsOfTheContext() {
        // A null project gives a context that is not tied to any project.
        String context = TestServer.createContext(null);
        TestServer.runStep(context, TestServer.apiStep("GET", ApiTestServer.BASE + "/json", null, "application/json"));
        // The data "token=X-Token" stores the X-Token response header in the buffer token.
        TestServer.runStep(context, TestServer.webStep("api-extract-header-from-response", "", null, "token=X-Token"));

        // ${token} becomes the buffer value, ${today()} today's date, and the unknown ${nope}
        // stays as written.
        JsonObject echo = TestServer.apiStep("POST", ApiTestServer.BASE + "/echo", "{\"t\":\"${token}\",\"d\":\"${today()}\",\"x\":\"${nope}\"}", "application/json");
        TestServer.runStep(context, echo);
        // Reading $.t from the echoed body gives abc123, the value of the header buffer.
        JsonObject step = TestServer.runStep(context, TestServer.webStep("api-extract-node", "api-extract-node-on-response", "$.t", "echoed"));
        assertEquals("Set `echoed` to value `abc123`", step.getString("message"));
        assertEquals("INFO", step.getString("result"));
        // Each step reports its duration and a timestamp of when it ran.
        assertTrue(step.getLong("executionTimeMs") >= 0 && step.getString("executionTimestamp") != null);

        JsonObject date = TestServer.runStep(context, TestServer.webStep("api-extract-node", "", "$.d", "d"));
        // The date is compared with LocalDate.now(), whose text form is yyyy-MM-dd.
        assertEquals("Set `d` to value `" + LocalDate.now() + "`", date.getString("message"));
        JsonObject unknown = TestServer.runStep(context, TestServer.webStep("api-extract-node", "", "$.x", "x"));
        assertEquals("Set `x` to value `${nope}`", unknown.getString("message"));
    }

    @Test
    void ibanFunctionGivesAValidIban() {
        // With a null context, function calls are still expanded.
        String iban = ActionRoutes.translateBuffers("${random.finance.iban()}", null);
        // Expected form: NL, two check digits, TEST, then ten digits.
        assertTrue(iban.matches("NL\\d{2}TEST\\d{10}"), iban);
        // The mod-97 check moves the first four characters to the end, then turns letters into
        // numbers (A=10, so N=23, L=21, T=29).
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        StringBuilder digits = new StringBuilder();
        rearranged.chars().forEach(c -> digits.append(Character.isLetter(c) ? String.valueOf(c - 'A' + 10) : String.valueOf((char) c)));
        // A valid IBAN leaves remainder 1 when this number is divided by 97.
        assertEquals(1, new java.math.BigInteger(digits.toString()).mod(java.math.BigInteger.valueOf(97)).intValue());
    }

    @Test
    void unknownActionsContextsAndUnlicensedActionsAnswerErrors() {
        String context = TestServer.createContext(null);
        JsonObject unknown = TestServer.runStep(context, TestServer.webStep("no-such-action", "", null, ""));
        assertEquals("ERROR", unknown.getString("result"));
        // An unknown action id answers ERROR with a message naming the id.
        assertEquals("Unknown action `no-such-action`", unknown.getString("message"));

        // Without a valid licence, the acc-verify action is answered with ERROR naming the action
        // instead of running.
        JsonObject licensed = TestServer.runStep(context, TestServer.webStep("acc-verify", "acc-verify-no-violations", null, ""));
        assertEquals("ERROR", licensed.getString("result"));
        assertEquals("The action `acc-verify` requires a valid licence", licensed.getString("message"));

        // Deleting the context answers 204.
        assertEquals(204, TestServer.send("DELETE", "/api/v2/context/" + context, null).statusCode());
        var closed = TestServer.send("PUT", "/api/v2/action", TestServer.webStep("api-extract-node", "", null, "").put("contextId", context).encode());
        // A step sent to the deleted context answers 404, with an ERROR result in the body.
        assertEquals(404, closed.statusCode());
        assertEquals("ERROR", new JsonObject(closed.body()).getString("result"));
    }

    @Test
    void optionsOfTheStepOverrideTheInitialValues() {
        String context = TestServer.createContext(null);
        JsonObject step = TestServer.webStep("files-wait-for-download-complete", "files-wait-for-download-complete", null, "");
        // Options are matched by their display names; the timeout is given as the string "5",
        // which must be accepted.
        step.getJsonObject("webAction").put("options", new JsonArray()
                .add(new JsonObject().put("name", "Start delay (milliseconds)").put("value", 0))
                .add(new JsonObject().put("name", "Timeout (milliseconds)").put("value", "5")));
        JsonObject result = TestServer.runStep(context, step);
        assertEquals("All downloads completed", result.getString("message"));
        // Finishing within one second shows the options replaced the initial values: no start
        // delay and a 5 ms timeout.
        assertTrue(result.getLong("executionTimeMs") < 1000, result.encode());
    }
}
