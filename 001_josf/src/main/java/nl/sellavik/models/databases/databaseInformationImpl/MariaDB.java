/*
 * Describes a MariaDB target for JDBC (names, driver class, probe query, default port) and builds
 * its URL from a DatabaseConfiguration, with the code as subprotocol.
 */
package nl.sellavik.models.databases.databaseInformationImpl;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseInformation;

public class MariaDB implements DatabaseInformation {

    private String name = "MariaDB";
    private String code = "mariadb";
    private String driverClass = "org.mariadb.jdbc.Driver";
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
        return "jdbc:"+code+"://"+dbConfig.getHostName()+":"+dbConfig.getPort()+"/"+dbConfig.getDatabaseName() +"?useSsl="+"true".equalsIgnoreCase(dbConfig.getIsSSL());
    }

    @Override
    public String getConnectionQuery() {
        return connectionQuery;
    }

}
