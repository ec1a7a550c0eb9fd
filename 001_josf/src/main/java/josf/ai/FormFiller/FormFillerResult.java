package josf.ai.FormFiller;

import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Data;

/** The generated steps and a title. */
@Data
public class FormFillerResult {
    private List<TestStep> steps;
    private String title;
}
