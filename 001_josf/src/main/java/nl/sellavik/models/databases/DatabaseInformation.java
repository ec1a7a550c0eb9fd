package nl.sellavik.models.databases;

/**
 * Per database type: its name, JDBC code, driver class, the JDBC URL of a configuration and a
 * connection-test query.
 */
public interface DatabaseInformation {
    String getName();

    String getCode();

    String getDriverClass();

    String getConnectionString(DatabaseConfiguration dbConfig);

    String getConnectionQuery();
}
