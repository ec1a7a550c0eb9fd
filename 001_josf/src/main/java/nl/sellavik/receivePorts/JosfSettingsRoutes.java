package nl.sellavik.receivePorts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import josf.test.TestPreferences;
import josf.util.ObjectMapper;

/** Reads and writes a project's settings: settings.json at the project location. */
public class JosfSettingsRoutes {

    /** The stored settings, or new default settings when the project has none yet. */
    public static TestPreferences getSettings(String location) throws IOException {
        File file = Paths.get(location, "settings.json").toFile();
        return file.exists() ? ObjectMapper.getMapper().readValue(file, TestPreferences.class) : new TestPreferences();
    }

    public static void update(String location, TestPreferences settings) throws IOException {
        ObjectMapper.getMapper().writerWithDefaultPrettyPrinter().writeValue(Paths.get(location, "settings.json").toFile(), settings);
    }
}
