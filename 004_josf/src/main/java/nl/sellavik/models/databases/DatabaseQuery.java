package nl.sellavik.models.databases;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A query to run on a database connection. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseQuery {
	private String id;
	private String name;
	private String description;
	private String query;

	public String getExecutionString() {
		return query;
	}
}
