package nl.sellavik.receivePorts.databases.databaseExceptions;

/** A query that failed to execute. */
public class QueryExecutionException extends RuntimeException {
    public QueryExecutionException(String message) {
        super(message);
    }
}
