/*
 * Exposes static Vert.x route handlers that list the workspace's projects, report where new
 * projects may go, and create, delete or update projects. Most handlers build a new
 * WorkspaceController per request, while the version and description handlers work on the
 * workspace returned by Starter.getWorkspace(). Each handler first fills a Buffer, then ends the
 * response with a JSON content type and a content-length taken from that buffer. The body must
 * therefore be complete before the response is written.
 */
package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import josf.storage.workspace.AISettingsInterface;
import josf.storage.workspace.ProjectInfo;
import josf.storage.workspace.ProjectModel;
import josf.storage.workspace.ProjectProspectLocation;
import josf.storage.workspace.WorkspaceController;
import josf.storage.workspace.WorkspaceModel;
import josf.test.ProjectType;
import josf.test.ProxySettings;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;

import webApp.Starter;

public class WorkspaceRoutes {

    /**
     * Shared by every handler in this class to log read and serialization errors.
     */
    static Logger logger = Logger.getLogger(WorkspaceRoutes.class.getName());


    /**
     * Loads the workspace model and fills in each project's version from the project.json in its
     * location. It then returns the whole model as JSON with status 200.
     */
    public static void read(RoutingContext routingContext){
        int statusCode = 200;

        Buffer response = Buffer.buffer();
        WorkspaceController controller = new WorkspaceController();

        try{
            WorkspaceModel workspaceModel = controller.read();
            // A project whose folder has no project.json keeps its current version and exists
            // flag. Only a file that exists but fails to parse marks the project as not existing.
            workspaceModel.getProjects().forEach(project -> {
                // read project.json info contained by project location
                File projectFile = Paths.get(project.getLocation(), "project.json").toFile();

                // if project.json exist
                if (projectFile.exists()){
                    try{
                        // read project infos
                        ProjectInfo projectInfo = ObjectMapper.getMapper().readValue(projectFile, ProjectInfo.class);
                        // add our version info into our project obj returned for 'workspace.json' obj
                        project.version = projectInfo.getProjectVersion();

                    }catch(Exception unknownException){
                        // mark the project as not existing when its project.json cannot be read
                        project.setExists(false);
                        logger.warn(String.format("There was an error reading the projectInfo file for the project located at %s ", project.getLocation()));
                    }

                }
            });
            // Serialization runs after the loop so the versions and exists flags set above are
            // part of the output.
            response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(workspaceModel));
        }catch (JsonProcessingException e){
            // When serialization fails, the buffer stays empty, so the client gets status 200 with
            // content-length 0.
            logger.error(e);
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .end(response);
    }

    /**
     * Returns a JSON object with the default project location, the platform's file and line
     * separators, and a forbidden location.
     */
    public static void getDefaultProjectLocation(RoutingContext routingContext){
        int statusCode = 200;

        Buffer response = Buffer.buffer();
        WorkspaceController controller = new WorkspaceController();

        Path projectLocation = controller.getDefaultProjectLocation();

        JsonObject defaultProjectLocation = new JsonObject();
        // Paths.get("") resolves to the process's current working directory, so forbiddenLocation
        // is the directory the server was started from.
        String josfInstallPath = Paths.get("").toAbsolutePath().toString();

        defaultProjectLocation.put("location", projectLocation.toString());
        defaultProjectLocation.put("fileSeparator", File.separator);
        defaultProjectLocation.put("lineSeparator", System.getProperty("line.separator"));
        defaultProjectLocation.put("forbiddenLocation", josfInstallPath);

        // The body length is read from the buffer only after this append, so content-length
        // matches the bytes sent.
        response.appendBytes(defaultProjectLocation.toString().getBytes());

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .end(response);
    }

    /**
     * Accepts two body shapes. One is a wrapper with "project", an optional "proxy" and
     * "projectType". The other is a bare project object.
     */
    public static void createProject(RoutingContext routingContext){
        int statusCode = 200;
        Buffer response = Buffer.buffer();

        WorkspaceController controller = new WorkspaceController();
        try {
            JsonObject bodyAsJson = routingContext.body().asJsonObject();

            // data that will be send as setup for the project that will be create into the disk
            String projectModel= "";
            ProxySettings proxySettings = null;
            // When projectType is absent, WEB_AUTOMATION is used. The value must match an enum
            // constant name exactly.
            ProjectType type = ProjectType.valueOf(bodyAsJson.getString("projectType", "WEB_AUTOMATION"));

            // Proxy settings are read only in the wrapped form. A bare project body always passes
            // null proxySettings to the controller.
            if (bodyAsJson.getJsonObject("project") != null){
                projectModel = bodyAsJson.getJsonObject("project").toString();
                if (bodyAsJson.getJsonObject("proxy") != null) {
                    proxySettings = ObjectMapper.getMapper().readValue(bodyAsJson.getJsonObject("proxy").toString(), ProxySettings.class);
                }
            } else {
                projectModel = bodyAsJson.toString();
            }

            ProjectModel newProject = ObjectMapper.getMapper().readValue(projectModel, ProjectModel.class);

            Path projectLocation = Paths.get(newProject.getLocation());
            // createDirectories also creates missing parent folders, so the location exists on
            // disk before the project is registered.
            if (!Files.exists(projectLocation)) {
                Files.createDirectories(projectLocation);
            }

            controller.addProject(newProject,type, proxySettings);

            // The response echoes the parsed project back as JSON.
            response.appendBytes(Json.encode(newProject).getBytes());
        }catch (IOException e){
            // A parse or directory-creation IOException yields 417 with an empty body, and the
            // project is not added.
            statusCode = 417;
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * The "path" query parameter is made absolute against the working directory. For example,
     * "demo" with working directory /home/u becomes /home/u/demo.
     */
    public static void getProjectProspectInformation(RoutingContext routingContext) {
        Buffer response = Buffer.buffer();
        int statusCode = 200;
        String absolutePath = new File(routingContext.request().getParam("path")).getAbsolutePath();

        try {
            Path projectLocation = Paths.get(absolutePath);
            response.appendBytes(Json.encode(new ProjectProspectLocation(projectLocation)).getBytes());
        }catch (InvalidPathException incorrectPath){
            statusCode = 422;
            JsonObject errorResponse = new ErrorResponse("0", incorrectPath.getMessage()).getErrorResponse();
            response.appendBytes(Json.encode(errorResponse).getBytes());
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Removes the project named by the "id" path parameter and always answers 204 with an empty
     * body.
     */
    public static void deleteProject(RoutingContext routingContext) {
        Buffer response = Buffer.buffer();
        int statusCode = 204;

        String projectId = routingContext.request().getParam("id");

        WorkspaceController controller = new WorkspaceController();
        controller.removeProject(projectId);

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Replaces a project's AI settings with the JSON array in the body. The project is chosen by
     * the "project-id" header.
     */
    public static void updateAiSettings(RoutingContext routingContext) {
        Buffer response = Buffer.buffer();
        int statusCode = 204;

        String projectId = routingContext.request().headers().get("project-id");

        try {
            String raw = routingContext.body().asString();
            List<AISettingsInterface> aiSettings = new ArrayList<>();

            // A missing body leaves the list empty, so the controller receives an empty list
            // rather than null.
            if (raw != null) {
                // The empty diamond on the anonymous TypeReference takes List<AISettingsInterface>
                // from the assignment target.
                aiSettings = ObjectMapper.getMapper().readValue(raw, new TypeReference<>(){});
            }

            WorkspaceController controller = new WorkspaceController();
            controller.updateAiSettings(projectId, aiSettings);
        }catch (IOException e){
            // On a parse failure the controller is not called and the status becomes 422.
            statusCode = 422;
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Parses the body as a ProjectModel and passes it to updateProjectSettings. On a parse failure
     * the status becomes 422 and project is still null when the controller call below runs.
     */
    public static void updateProjectName(RoutingContext routingContext) {
        Buffer response = Buffer.buffer();
        int statusCode = 204;
        ProjectModel project = null;

        try {
            project = ObjectMapper.getMapper().readValue(routingContext.body().asString(), ProjectModel.class);
        }catch (IOException e){
            statusCode = 422;
        }

        WorkspaceController controller = new WorkspaceController();
        controller.updateProjectSettings(project);

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Asks the workspace from Starter to update the version of the project named by the "id" path
     * parameter.
     */
    public static void updateProjectVersion(RoutingContext routingContext) {
        Buffer response = Buffer.buffer();
        int statusCode = 204;

        // The ID of the project will be obtained from a path variable.
        String projectId = routingContext.request().getParam("id");

        // A missing or empty id yields 400 with an empty body, without touching the workspace.
        if (projectId != null && !projectId.isEmpty()) {
            try {
                Starter.getWorkspace().updateProjectVersion(projectId);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException maps to 400 and puts the exception message in an
                // "error" field.
                statusCode = 400; // Bad Request
                response.appendString(new JsonObject().put("error", e.getMessage()).encode());
            } catch (Exception e) {
                // Any other exception maps to 500, with its message prefixed by "Internal server
                // error: ".
                statusCode = 500; // Internal Server Error
                response.appendString(new JsonObject().put("error", "Internal server error: " + e.getMessage()).encode());
            }
        } else {
            statusCode = 400; // Bad Request
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", String.valueOf(response.length()))
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Sets or updates the description of a specific project.
     */
    public static void setProjectDescription(RoutingContext routingContext) {
        // The description is the raw body string and is not parsed as JSON. The project is chosen
        // by the "project-id" header rather than a path parameter.
        Buffer response = Buffer.buffer();
        int statusCode = 204; // No Content for successful updates

        // The ID of the project to update will be obtained from a header.
        String projectId = routingContext.request().headers().get("project-id");
        // The new description is expected to be in the request body.
        String description = routingContext.body().asString();

        if (projectId != null && !projectId.isEmpty()) {
            try {
                // Status codes and error bodies map the same way as in updateProjectVersion:
                // IllegalArgumentException gives 400 and anything else gives 500.
                Starter.getWorkspace().getProject(projectId).setDescription(description);
            } catch (IllegalArgumentException e) {
                statusCode = 400; // Bad Request
                response.appendString(new JsonObject().put("error", e.getMessage()).encode());
            } catch (Exception e) {
                statusCode = 500; // Internal Server Error
                response.appendString(new JsonObject().put("error", "Internal server error: " + e.getMessage()).encode());
            }
        } else {
            // A missing or empty project-id header answers 400 with an empty body and leaves the
            // description unchanged.
            statusCode = 400; // Bad Request
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", String.valueOf(response.length()))
                .setStatusCode(statusCode)
                .end(response);
    }
    
}
