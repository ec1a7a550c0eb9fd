package josf.model.base;

import java.util.ArrayList;
import java.util.List;

import josf.model.testStep.TestStep;

/** The stored outcome of a play book run: play lists of test cases and features, down to step results. */
public class PlayBookRun {
    public String id;
    public String playBookId;
    public String name;
    public String description;
    public String dateTimeStamp;
    public String endDateTimeStamp;
    public List<PlayListRun> playListRuns;

    public static class PlayListRun {
        public List<TraditionalTestCase> testCases = new ArrayList<>();
        public List<FeatureRun> features = new ArrayList<>();
    }

    public static class FeatureRun {
        public List<ScenarioRun> scenarios = new ArrayList<>();
    }

    public static class ScenarioRun {
        public List<StepDefinitionRunData> stepDefinitionRunDatas = new ArrayList<>();
    }

    public static class StepDefinitionRunData {
        public List<TestStep> steps;
    }
}
