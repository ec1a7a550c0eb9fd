package josf.model.testStep.actionTypes;

import josf.model.apiModelling.ApiResponse;
import josf.model.apiModelling.SendableRequest;

import lombok.Getter;

/** An API request step: the request it sends and the response it got. */
public class ApiStep {
	public String requestId;
	@Getter
	public String userDescription;
	public SendableRequest sentRequest;
	public ApiResponse response;
	public long executionTime;
}
