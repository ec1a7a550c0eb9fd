package josf.model.testStep.actionTypes;

import nl.sellavik.models.databases.DatabaseQuery;

/** A database query step on a stored database configuration. */
public class DatabaseStep {
	public String queryId;
	public String databaseId;
	public DatabaseQuery databaseQuery;
}
