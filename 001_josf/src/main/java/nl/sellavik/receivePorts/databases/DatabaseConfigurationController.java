/*
 * Reads one database configuration of a project from the databases folder under the project
 * location, as looked up in a freshly read workspace.
 */
package nl.sellavik.receivePorts.databases;

import java.io.IOException;
import java.nio.file.Paths;

import josf.util.ObjectMapper;

import nl.sellavik.models.databases.DatabaseConfiguration;

import webApp.Starter;

/** The stored database configurations of a project: databases/<id>.json. */
public class DatabaseConfigurationController {

    public static DatabaseConfiguration read(String projectId, String databaseId) throws IOException {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        // The id becomes the file name, so the id main reads databases/main.json; a missing file
        // makes Jackson throw an IOException.
        return ObjectMapper.getMapper().readValue(Paths.get(location, "databases", databaseId + ".json").toFile(), DatabaseConfiguration.class);
    }
}
