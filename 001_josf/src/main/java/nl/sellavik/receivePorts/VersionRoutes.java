package nl.sellavik.receivePorts;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The version of the running server, as the build wrote it into version.properties. */
public class VersionRoutes {

    private static final String VERSION = readVersion();

    public static String getImplementedVersion() {
        return VERSION;
    }

    private static String readVersion() {
        Properties properties = new Properties();
        try (InputStream in = VersionRoutes.class.getClassLoader().getResourceAsStream("version.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            // no version known
        }
        return properties.getProperty("version");
    }
}
