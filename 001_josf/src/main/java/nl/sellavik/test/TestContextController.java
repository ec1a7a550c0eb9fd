package nl.sellavik.test;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.sql.SQLClient;

import java.io.IOException;

import josf.action.web.WebAUT;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseFactory;
import nl.sellavik.models.databases.DatabaseInformation;

/** Operations on a test context: its browser and its database clients. */
public class TestContextController {

    private final TestContext ctx;

    public TestContextController(TestContext ctx) {
        this.ctx = ctx;
    }

    /** The context's browser, starting one when there is none. */
    public WebAUT getWebAUT() throws IOException, ApplicationUnderTestException {
        return WebAUT.forContext(ctx);
    }

    /**
     * A JDBC client for the configuration: the context's client under the configuration id when it
     * has one, else a new one, kept in the context when there is a context and an id.
     */
    public SQLClient getSqlClient(Vertx vertx, DatabaseConfiguration config) {
        if (ctx != null && ctx.getSqlClient(config.getId()) != null) {
            return ctx.getSqlClient(config.getId());
        }
        DatabaseInformation info = DatabaseFactory.getDatabaseInfo(config.getDatabaseType());
        // A HikariCP pool fails at once, with the driver's reason, when it can't connect.
        JsonObject jdbcConfig = new JsonObject()
                .put("provider_class", "io.vertx.ext.jdbc.spi.impl.HikariCPDataSourceProvider")
                .put("jdbcUrl", info.getConnectionString(config))
                .put("driverClassName", info.getDriverClass())
                .put("username", config.getUserName())
                .put("password", config.getPassword())
                .put("maximumPoolSize", 2);
        SQLClient client = JDBCClient.create(vertx, jdbcConfig);
        if (ctx != null && config.getId() != null) {
            ctx.getDbClients().put(config.getId(), client);
        }
        return client;
    }

    /** Closes a client of getSqlClient that the context does not keep; the context closes its own. */
    public void release(SQLClient client, DatabaseConfiguration config) {
        if (ctx == null || ctx.getSqlClient(config.getId()) != client) {
            client.close();
        }
    }
}
