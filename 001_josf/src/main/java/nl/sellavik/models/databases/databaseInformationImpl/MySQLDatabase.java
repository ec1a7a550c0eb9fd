/*
 * Describes a MySQL target for JDBC (names, driver class, probe query, default port) and builds
 * its URL from a DatabaseConfiguration, with the code as subprotocol.
 */
package nl.sellavik.models.databases.databaseInformationImpl;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseInformation;

public class MySQLDatabase implements DatabaseInformation {

    private String name = "MySQL";
    private String code = "mysql";
    private String driverClass = "com.mysql.cj.jdbc.Driver";
    private String connectionQuery = "SELECT 1;";
    public int defaultPort = 3306;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDriverClass() {
        return driverClass;
    }

    @Override
    public String getConnectionString(DatabaseConfiguration dbConfig) {
        // The useSSL parameter is always present: isSSL "true" in any case gives useSSL=true,
        // while null or any other value gives useSSL=false.
        return "jdbc:"+code+"://"+dbConfig.getHostName()+":"+dbConfig.getPort()+"/"+dbConfig.getDatabaseName() +"?useSSL="+"true".equalsIgnoreCase(dbConfig.getIsSSL());
    }

    @Override
    public String getConnectionQuery() {
        return connectionQuery;
    }


}
