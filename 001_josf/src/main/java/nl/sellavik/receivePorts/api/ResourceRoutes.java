/*
 * Lists the stored API resources of a project by looking it up in a freshly read workspace and
 * reading every entry under its api/resources folder as a Resource.
 */
package nl.sellavik.receivePorts.api;

import java.nio.file.Paths;
import java.util.List;

import josf.model.apiModelling.Resource;
import josf.util.ObjectMapper;

import webApp.Starter;

/** The stored API resources of a project: api/resources/*.json. */
public class ResourceRoutes {

    public static List<Resource> readAllModelsV3(String projectId) {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        return ObjectMapper.readAll(Paths.get(location, "api", "resources"), Resource.class);
    }
}
