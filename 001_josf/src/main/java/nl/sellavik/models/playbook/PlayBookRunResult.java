/*
 * Summarises a PlayBookRun into one overall Status plus test, skip and fail counts. The
 * constructor copies the run's identity fields and starts the result at UNDEFINED. It then sends
 * each test-case step and each scenario step through processStep, which expands datasheet
 * iterations and hands step lists to the shared resultExtraction consumer. That consumer raises
 * the result to the highest step Status by ordinal and clears allSkipped, so the SKIP fallback and
 * the counts come only after every step has been seen.
 */
package nl.sellavik.models.playbook;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import josf.action.Status;
import josf.model.base.PlayBookRun;
import josf.model.base.PostCondition;
import josf.model.testStep.GroupCondition;
import josf.model.testStep.TestStep;
import josf.model.testStep.TrackingGroup;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class PlayBookRunResult {
    String id;
    String playBookId;
    String name;
    String description;
    String dateTimeStamp;
    String endDateTimeStamp;
    Status result;
    boolean isCLIRun = false;
    long testCount = 0;
    long failCount = 0;
    long skipCount = 0;

    /**
     * Starts true and is cleared by the first step whose result counts, so it stays true when no
     * step counts, including when there are no steps at all.
     */
    private boolean allSkipped = true;

    public PlayBookRunResult() {
    }

    public PlayBookRunResult(PlayBookRun run) {
        this.id = run.id;
        this.playBookId = run.playBookId;
        this.name = run.name;
        this.description = run.description;
        this.dateTimeStamp = run.dateTimeStamp;
        this.endDateTimeStamp = run.endDateTimeStamp;
        this.result = Status.UNDEFINED;

        // With no playlist runs the result stays UNDEFINED and all three counts stay zero.
        if (run.playListRuns != null ) {
            run.playListRuns.forEach(list -> {
                list.testCases.forEach(testcase -> {
                    if (testcase.steps != null) {
                        Arrays.asList(testcase.steps).forEach(this::processStep);
                    }
                    // Post conditions count only when failOnError is set, and they never clear
                    // allSkipped; they can only raise the result, never lower it.
                    if (testcase.postCondition != null && testcase.postCondition.failOnError) {
                        Status postConditionLevel = getResultLevelPostCondition(testcase.postCondition);
                        // Only overwrites the previous result when the post condition is worse than a warning
                        int postConditionFailed = postConditionLevel.compareTo(Status.WARNING);
                        if (postConditionFailed > 0 && postConditionLevel.compareTo(this.result) > 0) {
                            this.result = postConditionLevel;
                        }
                    }
                });
            });
            run.playListRuns.forEach(list -> {
                list.features.forEach(feature -> {
                    feature.scenarios.forEach(scenario -> {
                        scenario.stepDefinitionRunDatas.forEach(stepdefs -> {
                            if (stepdefs.steps != null) {
                                stepdefs.steps.forEach(this::processStep);
                            }
                        });
                    });
                });
            });
            // Any counted step clears allSkipped, so this fires only when no step counted and no
            // post condition raised the result.
            if (allSkipped && this.result == Status.UNDEFINED) {
                this.result = Status.SKIP;
            }
            // Counts test cases and features per playlist, not scenarios: playlists with 3 cases
            // plus 1 feature and with 2 cases give 6. skipCount looks only at test cases flagged
            // skip.
            this.testCount = run.playListRuns.stream().map(list -> list.testCases.size() + list.features.size()).reduce(0, (a, b) -> a + b);
            this.skipCount = run.playListRuns.stream().map(list -> list.testCases.stream().filter(t -> t.skip).count()).reduce(0L, (a, b) -> a + b);
            // A test case counts as failed when any step's Status ranks above SKIP by ordinal;
            // null or empty results are ignored, and post conditions and feature steps are not
            // considered.
            this.failCount = run.playListRuns.stream().map(list -> list.testCases.stream()
                    .filter(t -> {
                        if (t.steps != null) {
                            return Stream.of(t.steps)
                                    .filter(s -> s.result != null && !"".equals(s.result))
                                    .filter(s -> Status.valueOf(s.result.toUpperCase()).ordinal() > Status.SKIP.ordinal()).count() > 0;
                        }
                        return false;
                    }).count())
                    .reduce(0L, (a, b) -> a + b);
        }
    }

    /**
     * Returns the highest step Status by ordinal among non-null results, or UNDEFINED for a null
     * post condition or when no step has a result. Results are upper-cased before valueOf, so case
     * is ignored, but an unknown name throws IllegalArgumentException.
     */
    public static Status getResultLevelPostCondition(PostCondition postCondition) {
        if (postCondition == null) return Status.UNDEFINED;
        Optional<Status> highest = Stream.of(postCondition.steps)
                .filter(step -> step.result != null)
                .map(step -> Status.valueOf(step.result.toUpperCase()))
                .max(Comparator.comparingInt(Enum::ordinal));

        return highest.isPresent() ? highest.get() : Status.UNDEFINED;
    }

    /**
     * A datasheet group with iterations is scored through each iteration's steps instead of the
     * step itself; any other step, including a datasheet group without iterations, is scored on
     * its own.
     */
    private void processStep(TestStep step) {
        GroupCondition optionalCondition = step.testStepGroup != null ? step.testStepGroup.groupCondition : null;
        if (optionalCondition != null && "datasheet".equals(optionalCondition.conditionType.value) && optionalCondition.listOfIterations != null) {
            Arrays.asList(optionalCondition.listOfIterations).forEach(this::processTrackingGroup);
        } else {
            this.resultExtraction().accept(Arrays.asList(step));
        }
    }

    private void processTrackingGroup(TrackingGroup trackingGroup) {
        this.resultExtraction().accept(Arrays.asList(trackingGroup.testSteps));
    }

    private Consumer<? super List<TestStep>> resultExtraction() {
        // Null, "undefined" and SKIP results, in any case, are dropped, so they neither clear
        // allSkipped nor raise the result.
        return steps -> steps.stream()
                .filter(step -> step.result != null && !step.result.equalsIgnoreCase("undefined") && !Status.valueOf(step.result.toUpperCase()).equals(Status.SKIP))
                .forEach(step -> {
                    // Each step reaching here has already passed the SKIP filter, so this clears
                    // allSkipped for every counted step.
                    if (!Status.valueOf(step.result.toUpperCase()).equals(Status.SKIP)) {
                        allSkipped = false;
                    }
                    // The higher ordinal wins, following Status's declaration order, so a
                    // lower-ranked step never lowers an earlier, worse result.
                    if (Status.valueOf(step.result.toUpperCase()).ordinal() > this.result.ordinal()) {
                        this.result = Status.valueOf(step.result.toUpperCase());
                    }
                });
    }
}
