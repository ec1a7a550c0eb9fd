package nl.sellavik.models.databases;

import lombok.Data;

/** Stored database connection settings; the SSL flag is text. */
@Data
public class DatabaseConfiguration {
    private String id;
    private String databaseType;
    private String hostName;
    private String port;
    private String databaseName;
    private String isSSL;
    private String userName;
    private String password;
}
