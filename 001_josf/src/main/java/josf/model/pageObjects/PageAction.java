package josf.model.pageObjects;

import java.util.ArrayList;
import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Data;

/** A reusable sequence of steps with input variables. */
@Data
public class PageAction {
    private String id;
    private String title;
    private String description;
    private List<TestStep> steps = new ArrayList<>();
    private List<PageActionVariable> variableList = new ArrayList<>();
}
