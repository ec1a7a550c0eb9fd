/*
 * Checks how PlayBookRunResult sums up a play book run. Each run is written as JSON with one
 * playlist run of test cases, read into a PlayBookRun through the shared ObjectMapper, and
 * wrapped. The test then reads back the name, the overall status and the test, fail and skip
 * counts. Step results are matched regardless of letter case.
 */
package nl.sellavik.models.playbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import josf.action.Status;
import josf.model.base.PlayBookRun;
import josf.util.ObjectMapper;

import org.junit.jupiter.api.Test;

class PlayBookRunResultTest {

    static JsonObject step(String result) {
        return new JsonObject().put("result", result);
    }

    static JsonObject testCase(boolean skip, JsonObject... steps) {
        return new JsonObject().put("skip", skip).put("steps", new JsonArray(java.util.List.of((Object[]) steps)));
    }

    /**
     * Goes through JSON text and the mapper, so these keys must match the field names that
     * PlayBookRun reads.
     */
    static PlayBookRunResult result(JsonObject... testCases) throws Exception {
        JsonObject run = new JsonObject().put("id", "run-1").put("name", "Nightly")
                .put("playListRuns", new JsonArray().add(new JsonObject().put("testCases", new JsonArray(java.util.List.of((Object[]) testCases)))));
        return new PlayBookRunResult(ObjectMapper.getMapper().readValue(run.encode(), PlayBookRun.class));
    }

    @Test
    void countsAndRaisesTheResultThroughGroupsAndPostConditions() throws Exception {
        JsonObject datasheetGroup = new JsonObject().put("testStepGroup", new JsonObject().put("groupName", "rows")
                .put("groupCondition", new JsonObject().put("conditionType", new JsonObject().put("value", "datasheet"))
                        .put("listOfIterations", new JsonArray().add(new JsonObject().put("testSteps", new JsonArray().add(step("WARNING")))))));
        JsonObject failingPost = testCase(false, step("PASS"))
                .put("postCondition", new JsonObject().put("failOnError", true).put("steps", new JsonArray().add(step("error"))));

        // Four cases: a pass with a WARNING inside a datasheet iteration, a FAIL, a skipped case,
        // and a pass whose failOnError post condition has an "error" step.
        PlayBookRunResult run = result(testCase(false, step("PASS"), datasheetGroup), testCase(false, step("FAIL")),
                testCase(true, step("SKIP")), failingPost);
        assertEquals("Nightly", run.getName());
        // The error in the post condition outranks the FAIL and the WARNING, yet only the FAIL
        // case counts toward failCount.
        assertEquals(Status.ERROR, run.getResult());
        assertEquals(4, run.getTestCount());
        assertEquals(1, run.getFailCount());
        assertEquals(1, run.getSkipCount());

        // A WARNING inside a group iteration raises an otherwise passing case to WARNING.
        assertEquals(Status.WARNING, result(testCase(false, step("PASS"), datasheetGroup)).getResult());
        // A warning in a failOnError post condition leaves the run at PASS.
        assertEquals(Status.PASS, result(testCase(false, step("PASS")),
                testCase(false, step("PASS")).put("postCondition", new JsonObject().put("failOnError", true)
                        .put("steps", new JsonArray().add(step("warning"))))).getResult());
        // A skipped case stays SKIP even though it holds an UNDEFINED step.
        assertEquals(Status.SKIP, result(testCase(true, step("SKIP"), step("UNDEFINED"))).getResult());

        // Lowercase and mixed-case results count like their uppercase forms: "Fail" makes the run
        // FAIL and counts as one failure.
        PlayBookRunResult anyCase = result(testCase(false, step("pass"), step("undefined")), testCase(false, step("Fail")));
        assertEquals(Status.FAIL, anyCase.getResult());
        assertEquals(1, anyCase.getFailCount());
    }
}
