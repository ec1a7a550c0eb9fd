package josf.action.api;

import josf.action.BaseAction;
import josf.model.testStep.actionTypes.ApiStep;
import josf.test.ApplicationUnderTestException;

/** Base of API actions: they work on the last API step of the context. */
public abstract class ApiAction extends BaseAction {

	public ApiStep getAUT() throws ApplicationUnderTestException {
		return getContext().getApiResponse();
	}
}
