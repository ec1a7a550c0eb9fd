/*
 * Describes an Oracle target for JDBC and builds a thin-driver URL in connect-descriptor form, so
 * that host, port and database name sit in DESCRIPTION, ADDRESS and CONNECT_DATA clauses rather
 * than in a host:port/path form.
 */
package nl.sellavik.models.databases.databaseInformationImpl;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseInformation;

public class OracleDatabase implements DatabaseInformation {

    private String name = "Oracle";
    private String code = "oracle";
    private String driverClass = "oracle.jdbc.OracleDriver";
    private String connectionQuery = "SELECT 1;";
    public int defaultPort = 1521 ;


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
        // The protocol stays tcp unless getIsSSL equals "true" ignoring case, which selects tcps.
        String protocol = "tcp";
        if ("true".equalsIgnoreCase(dbConfig.getIsSSL())){
            protocol = "tcps";
        }
        // The database name is used as the service name. Example: host db, port 1521, ORCL without
        // SSL gives
        // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=db)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=ORCL))).
        return
                "jdbc:"+code +":thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL="+protocol+")(HOST="+dbConfig.getHostName()+")(PORT="+dbConfig.getPort()+"))(CONNECT_DATA=(SERVICE_NAME="+dbConfig.getDatabaseName()+")))";
    }


    @Override
    public String getConnectionQuery() {
        return connectionQuery;
    }

}
