package josf.model.pageObjects;

import java.util.ArrayList;
import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Getter;
import lombok.Setter;

/** A step that calls a page action, and keeps the steps it ran. */
@Getter @Setter
public class PageActionReference {
	private String userDescription;
	private String pageActionId;
	private List<TestStep> ranSteps = new ArrayList<>();
}
