package josf.model.testStep.actionTypes;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** The result of a query: its rows as JSON array text, and the execution time in ms. */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class QueryResult {
	private String response;
	private long executionTime;
}
