/*
 * Holds one recorded test step and turns it into text for display, and Jackson ignores unknown
 * JSON properties when reading it. getUserDescription and toString each check the action kinds in
 * a fixed order and describe only the first one that is non-null. toString also sends web steps
 * through getObject and getData to build its message.
 */
package josf.model.testStep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;

import josf.model.datadriven.DataSheetReference;
import josf.model.pageObjects.PageActionReference;
import josf.model.testStep.actionTypes.ApiStep;
import josf.model.testStep.actionTypes.DatabaseStep;
import josf.model.testStep.actionTypes.WebStep;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TestStep {

	public String version;
	public String result;
	public String message;
	public long executionTimeMs;
	public String executionTimestamp;
	public DatabaseStep databaseAction;
	public WebStep webAction;
	public ApiStep apiAction;
	public PageActionReference pageActionReference;
	public DataSheetReference dataSheetReference;
	public TestStepGroup testStepGroup;
	public String contextId;
	public boolean  hasBreakpoint;
	public boolean isDisabled;

	
	/** Get the user defined description */
	public String getUserDescription() {
		// A web action without a user description falls back to actionId directly followed by
		// subActionId, with no separator between them.
		if (webAction != null) {
			return webAction.userDescription != null ? webAction.userDescription :
				webAction.actionId + webAction.subActionId;
		}
		if (apiAction != null) {
			return String.format(
				"%s (id: %s)", 
				apiAction.getUserDescription() != null ? apiAction.getUserDescription() : "API request reference",
				apiAction.requestId);
		}
		if (pageActionReference != null) {
			return String.format(
				"%s (id: %s)", 
				pageActionReference.getUserDescription() != null ? 
					pageActionReference.getUserDescription() : "Page action reference",
				pageActionReference.getPageActionId());
		}
		// Recurses into each grouped step. The result is "Step group:" plus the group name, then
		// each child's description preceded by " - " and followed by a line break.
		if (testStepGroup != null) {
			StringBuilder groupDescription = new StringBuilder("Step group:" + testStepGroup.groupName);
			Arrays.stream(testStepGroup.testSteps)
     			  .forEach(s -> groupDescription.append(" - ").append(s.getUserDescription()).append("\n"));
			return groupDescription.toString();
		}
		return "No user description";
	}
	
	@Override
	public String toString() {
		// Any Throwable raised while formatting, such as from a null webAction.object in
		// getObject, yields an empty string instead of propagating.
		try {
			return 
				webAction != null ? 
					String.format("`%s` - `%s` - `%s`: `%s`", 
						webAction.actionId,
						getObject(), 
						getData(),
						result != null && message != null ? message : "") :
				apiAction != null ?
					String.format("Request with ID `%s`", apiAction.requestId) :
				pageActionReference != null ?
					pageActionReferenceToString(pageActionReference, this) :
				databaseAction != null ?
					databaseAction.queryId :
				"";
		} catch (Throwable ignore) {
			return "";
		}
	}

	private String getObject() {
		// Objects of type "pageObjectReference" show as an empty string in toString.
		if (webAction.object.type.equals("pageObjectReference")) {
			return "";
		}
		return webAction.object.object;
	}

	private String getData() {
		if (webAction != null && webAction.testdata != null) {
			// Password test data is masked as six asterisks, so toString does not show it.
			if (webAction.testdata.type != null && webAction.testdata.type.equals("password")) {
				return "******";
			} else {
				return webAction.testdata.data;
			}
		}
		return "";
	}
	
	private String pageActionReferenceToString(PageActionReference ref, TestStep parent){
		// Concatenates the toString of every step the reference has run, with no separator. Before
		// any step has run, it falls back to the page action id.
		if(ref.getRanSteps().size() > 0){
			StringBuffer builder = new StringBuffer();
			ref.getRanSteps().forEach( s->{
				builder.append(s.toString());
			});
			return builder.toString();
		}else{
			return ref.getPageActionId();
		}
	}
}
