/*
 * Describes an IBM DB2 target for JDBC with a display name, a code, a driver class name, a probe
 * query and a default port, and builds the connection URL from a DatabaseConfiguration, using the
 * code as the URL subprotocol.
 */
package nl.sellavik.models.databases.databaseInformationImpl;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseInformation;

public class IBMDB2Database implements DatabaseInformation {

    private String name = "IBM DB2";
    private String code = "db2";
    private String driverClass = "com.ibm.db2.jcc.DB2Driver";
    private String connectionQuery = "SELECT 1 FROM SYSIBM.SYSDUMMY1";
    public int defaultPort = 50000;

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
        String url = "jdbc:" + code + "://" + dbConfig.getHostName() + ":" + dbConfig.getPort() + "/" + dbConfig.getDatabaseName() ;
        if ("true".equalsIgnoreCase(dbConfig.getIsSSL())){
            url = url + ":sslConnection=true;";
        }
        return url;
    }

    @Override
    public String getConnectionQuery() {
        return connectionQuery;
    }
}
