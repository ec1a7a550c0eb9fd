/*
 * Keeps a workspace's project list together with telemetry and a version string, and keeps each
 * project's project.json on disk in step with it. Lookups scan the list by ID, and new projects go
 * to the front. getProject pulls a project's version from its project.json, while
 * updateProjectVersion writes the current implemented version into that file. updateAiSettings
 * goes through getProject and then updateProjectSettings, so it throws for an unknown ID, while
 * updateProjectSettings on its own ignores one.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.VersionRoutes;

/**
 * This workspace model contains a list of projects, the most recently added first.
 */
public class WorkspaceModel {
    private TelemetryModel telemetry;
    private String version;
    /**
     * Annotated so Jackson reads and writes this private list; it starts empty so a newly built
     * model has a list from the start.
     */
    @JsonProperty
    private LinkedList<ProjectModel> projects = new LinkedList<>();

    private static Logger logger = Logger.getLogger("Workspace model");

    WorkspaceModel() {
        this.version = VersionRoutes.getImplementedVersion();
    }

    /**
     * Returns the first project with this ID after copying projectVersion from its project.json
     * into the model; if the file is absent or fails to parse, the earlier version stays and the
     * error is only logged. An unknown ID throws IllegalArgumentException.
     */
    public ProjectModel getProject(String projectId) {
        Optional<ProjectModel> first = this.projects.stream()
                .filter(p -> p.getId().equals(projectId))
                .findFirst();

        if (first.isPresent()) {
            ProjectModel found = first.get();
            File projectFile = Paths.get(found.getLocation(), "project.json").toFile();
            if (projectFile.exists()) {
                try {
                    ProjectInfo projectInfo = ObjectMapper.getMapper().readValue(projectFile, ProjectInfo.class);
                    found.version = projectInfo.getProjectVersion();
                } catch (IOException e) {
                    logger.error("Error reading project file to hashmap", e);
                }
            }
            return found;
        } else {
            throw new IllegalArgumentException("Project with ID `" + projectId + "` is not present in this workspace.");
        }
    }

    /**
     * Only the file changes: the returned model keeps its old version field until a later
     * getProject reads the file again.
     */
    public ProjectModel updateProjectVersion(String projectId) {
        Optional<ProjectModel> first = this.projects.stream()
                .filter(p -> p.getId().equals(projectId))
                .findFirst();

        if (first.isPresent()) {
            ProjectModel found = first.get();
            File projectFile = Paths.get(found.getLocation(), "project.json").toFile();
            if (projectFile.exists()) {
                try {
                    ProjectInfo projectInfo = ObjectMapper.getMapper().readValue(projectFile, ProjectInfo.class);
                    String newVersion = VersionRoutes.getImplementedVersion();
                    projectInfo.setProjectVersion(newVersion);
                    ObjectMapper.getMapper().writeValue(projectFile, projectInfo);
                } catch (IOException e) {
                    logger.error("Error updating project file with new version", e);
                }
            }
            return found;
        } else {
            throw new IllegalArgumentException("Project with ID `" + projectId + "` is not present in this workspace.");
        }
    }

    public WorkspaceModel addProject(ProjectModel model) {
        // No duplicate-ID check is made; because lookups use findFirst, a newer project with the
        // same ID hides the older one.
        projects.addFirst(model);
        return this;
    }

    /**
     * Only the name and version control settings are copied onto the stored project; an ID that is
     * not in the list is skipped without error.
     */
    WorkspaceModel updateProjectSettings(ProjectModel model) {

        this.projects.stream().filter(project -> project.getId().equals(model.getId())).findFirst().ifPresent(project -> {
            project.setName(model.getName());
            project.setVersionControlSettings(model.getVersionControlSettings());

            // The path comes from the passed model's location rather than the stored project's;
            // the file is read and written back unchanged, so it is only re-serialized through the
            // shared mapper.
            File projectInfoFile = Paths.get(model.getLocation(), "project.json").toFile();
            if (projectInfoFile.exists()) {
                try {
                    ProjectInfo projectInfo = ObjectMapper.getMapper().readValue(projectInfoFile, ProjectInfo.class);
                    ObjectMapper.getMapper().writeValue(projectInfoFile, projectInfo);
                }
                catch (Exception e) {
                }
            }

        });
        return this;
    }

    public WorkspaceModel removeProject(String projectId) {

        this.projects.stream().filter(project -> project.getId().equals(projectId)).findFirst().ifPresent(projectModel -> {
            this.projects.remove(projectModel);
        });

        return this;
    }

    public boolean exists(Path path) {
        // Locations are compared as strings, without resolving them, so a relative path to the
        // same folder does not count as existing.
        return this.projects.stream().anyMatch(project ->Paths.get(project.getLocation()).toString().equals(path.toString()));
    }

    public void updateAiSettings(String projectId, List<AISettingsInterface> aiSettings) {
        // getProject returns the list's own instance, so this setter changes the stored entry
        // directly.
        ProjectModel model = getProject(projectId);
        model.setAiSettings(aiSettings);
        updateProjectSettings(model);
    }

    public TelemetryModel getTelemetry() {
        return this.telemetry;
    }

    public void setTelemetry(TelemetryModel telemetry) {
        this.telemetry = telemetry;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public LinkedList<ProjectModel> getProjects() {
        return this.projects;
    }


}
