/*
 * Lists the test cases of a project by looking it up in a freshly read workspace and reading every
 * entry under its testcases folder as a TraditionalTestCase.
 */
package nl.sellavik.testcases.traditional;

import java.nio.file.Paths;
import java.util.List;

import josf.model.base.TraditionalTestCase;
import josf.util.ObjectMapper;

import webApp.Starter;

/** The test cases of a project: testcases/*.json. */
public class TraditionalTestCaseRoutes {

    public static List<TraditionalTestCase> readAll(String projectId) {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        return ObjectMapper.readAll(Paths.get(location, "testcases"), TraditionalTestCase.class);
    }
}
