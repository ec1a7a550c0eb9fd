/*
 * Keeps one shared instance of each supported DatabaseInformation, and either looks one up by its
 * type code or lists them all for the client.
 */
package nl.sellavik.models.databases;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

import nl.sellavik.models.databases.databaseInformationImpl.IBMDB2Database;
import nl.sellavik.models.databases.databaseInformationImpl.MariaDB;
import nl.sellavik.models.databases.databaseInformationImpl.MySQLDatabase;
import nl.sellavik.models.databases.databaseInformationImpl.OracleDatabase;

/** Maps a database type code to its DatabaseInformation, and lists the supported databases. */
public class DatabaseFactory {

    /**
     * The list order sets both the lookup order and the order of the supported-database list.
     */
    private static final List<DatabaseInformation> DATABASES =
            List.of(new MariaDB(), new MySQLDatabase(), new OracleDatabase(), new IBMDB2Database());

    public static DatabaseInformation getDatabaseInfo(String databaseType) {
        // Codes match ignoring case; a type that matches no code, null included, throws
        // IllegalArgumentException.
        return DATABASES.stream()
                .filter(info -> info.getCode().equalsIgnoreCase(databaseType))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported database type: " + databaseType));
    }

    public static JsonArray getSupportedDatabases() {
        JsonArray databases = new JsonArray();
        // Each entry is {"name": ..., "code": ...}.
        DATABASES.forEach(info -> databases.add(new JsonObject().put("name", info.getName()).put("code", info.getCode())));
        return databases;
    }
}
