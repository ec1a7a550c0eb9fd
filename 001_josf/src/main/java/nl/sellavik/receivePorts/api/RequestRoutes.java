/*
 * Lists the stored API requests of a project by looking it up in a freshly read workspace and
 * reading every entry under its api/requests folder as a Request.
 */
package nl.sellavik.receivePorts.api;

import java.nio.file.Paths;
import java.util.List;

import josf.model.apiModelling.Request;
import josf.util.ObjectMapper;

import webApp.Starter;

/** The stored API requests of a project: api/requests/*.json. */
public class RequestRoutes {

    public static List<Request> readAllModelsV3(String projectId) {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        return ObjectMapper.readAll(Paths.get(location, "api", "requests"), Request.class);
    }
}
