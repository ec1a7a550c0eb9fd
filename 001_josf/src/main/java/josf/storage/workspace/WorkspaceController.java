/*
 * Keeps workspace.json, in a josf-projects folder under the user's home, in step with a
 * WorkspaceModel. The methods that change projects or settings share one pattern under a static
 * lock: read the file into a model (creating a default file first if it is missing), change the
 * model, then rewrite the whole file through update. addProject also prepares the project folder
 * with an optional Git clone and local branch, saved test settings and a project.json, then
 * registers it. Because the lock is static and Java monitors are reentrant, separate instances in
 * one JVM serialize their file access, and the methods can call each other while holding it.
 */
package josf.storage.workspace;

import io.vertx.core.json.Json;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import josf.test.ProjectType;
import josf.test.ProxySettings;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.vcs.git.GitController;

import nl.sellavik.receivePorts.JosfSettingsRoutes;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Reads and updates the workspace.json file.
 */
public class WorkspaceController {

	Path workspacePath;
	Logger logger = Logger.getLogger(WorkspaceController.class.getName());
	private static final Object LOCK = new Object();

	public WorkspaceController() {
		Path baseDir = Paths.get(System.getProperty("user.home"));
		workspacePath = baseDir.resolve("josf-projects/workspace.json");
	}

	/**
	 * Write errors are logged and not rethrown, so callers get no signal that the write failed.
	 */
	private void update(WorkspaceModel workspaceModel) {
		synchronized (LOCK) {
			try {
				// The model is serialized before the writer opens, because opening it truncates
				// the existing file.
				String json = ObjectMapper.getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(workspaceModel);
				try (BufferedWriter w = Files.newBufferedWriter(workspacePath, StandardCharsets.UTF_8)) {
					w.write(json);
				}
			} catch(IOException e) {
				logger.error(e);
			}
		}
	}
	
	public WorkspaceModel read() {
		synchronized (LOCK) {
			// When the file is missing it is created with defaults, then this method runs again so
			// the new file is parsed like any saved one.
			if (Files.exists(workspacePath)) {
				try {
					return ObjectMapper.getMapper().readValue(workspacePath.toFile(), WorkspaceModel.class);
				} catch (IOException e) {
					// Reading again would fail the same way; the file is left as it is.
					logger.error("Error during reading of workspace file.", e);
					throw new UncheckedIOException(e);
				}
			} else {
				create();
				return read(); // Need to re-read to parse content
			}
		}
	}

	public Path getDefaultProjectLocation() {
		synchronized (LOCK) {
			// Two parents up from the workspace file is the home directory, e.g.
			// /home/u/josf-projects/workspace.json gives /home/u/josf-projects.
			return workspacePath.toAbsolutePath().getParent().getParent().resolve("josf-projects");
		}
	}
	
	public WorkspaceController addProject(ProjectModel newModel, ProjectType type, ProxySettings proxySettings) {
		synchronized (LOCK) {
			// A null type falls back to WEB_AUTOMATION, and it is applied only when the loaded
			// settings have no project type yet.
			if (type == null) {
				type = ProjectType.WEB_AUTOMATION;
			}
			try {
				// Check whether this request is related to cloning of an existing Git project.
				if (newModel.getVersionControlSettings() != null) {
					VersionControlSettings versionControlSettings = newModel.getVersionControlSettings();
					GitController.cloneRemoteRepo(
							versionControlSettings.getRemoteUrl(),
							new File(newModel.getLocation()),
							versionControlSettings.getUsername(),
							versionControlSettings.getPassword(),
							proxySettings
					);

					try {
						// Create and check out a local branch for the current remote branch
						GitController controller = new GitController(newModel.getLocation(),
								versionControlSettings.getAlias(),
								versionControlSettings.getEmailAddress(),
								versionControlSettings.getUsername(),
								versionControlSettings.getPassword());

						// Git API failures here are only logged, so the project is still
						// registered even if the local branch was not created or checked out.
						controller.createBranch(GitController.stripBranchName(controller.getCurrentBranch().getName()));
						controller.checkoutBranch(controller.getCurrentBranch().getName(), true);
					} catch (GitAPIException e) {
						logger.error(e);
					}
				}

				ProjectInfo newInfo = new ProjectInfo();
				TestPreferences settings = JosfSettingsRoutes.getSettings(newModel.getLocation());
				if (settings.getProjectType() == null) {
					settings.setProjectType(type);
				}

				// The proxy is copied into the project settings only when it is enabled; a
				// disabled one leaves the loaded proxy settings unchanged.
				if (proxySettings != null && proxySettings.isEnabled) {
					settings.securitySettings.proxySettings = proxySettings;
				}
				JosfSettingsRoutes.update(newModel.getLocation(), settings);

				// Create the project.json file in the project location:
				Files.write(Paths.get(newModel.getLocation()).resolve("project.json"), Json.encode(newInfo).getBytes());

				// Update the workspace model with the new project reference.
				WorkspaceModel model = read();
				// The workspace is re-read only after the project folder is prepared, so an
				// IOException above leaves the project out of workspace.json.
				model.addProject(newModel);
				update(model);
			} catch (IOException ex) {
				logger.error("Unable to create a new project file.", ex);
			}
		}
		return this;
	}

	public WorkspaceController removeProject(String projectId) {
		synchronized (LOCK) {
			// Holding the lock across read, change and update keeps another thread from writing
			// between the read and the write.
			WorkspaceModel model = read();
			model.removeProject(projectId);
			update(model);
		}
		return this;
	}

	public WorkspaceController updateAiSettings(String projectId, List<AISettingsInterface> aiSettings) {
		synchronized (LOCK) {
			WorkspaceModel model = read();
			model.updateAiSettings(projectId, aiSettings);
			update(model);
		}

		return this;
	}

	public WorkspaceController updateProjectSettings(ProjectModel project) {
		synchronized (LOCK) {
			WorkspaceModel model = read();
			model.updateProjectSettings(project);
			update(model);
		}
		return this;
	}

	/**
	 * Set the version field in the workspace file to the newVersion string.
	 */
	public WorkspaceController updateVersion(String newVersion) {
		synchronized (LOCK) {
			WorkspaceModel model = read();
			model.setVersion(newVersion);
			update(model);
		}
		return this;
	}

	/**
	 * Check whether this workspace file exists already.
	 */
	public boolean hasWorkspace() {
		synchronized (LOCK) {
			return Files.exists(workspacePath);
		}
	}

	/**
	 * Writes a default model even if workspace.json already exists, replacing it; this method
	 * serializes with Vert.x Json, while update uses the project's ObjectMapper.
	 */
	public void create() {
		synchronized (LOCK) {
			logger.info("Creating a new workspace file");
			try {
				WorkspaceModel workspaceModel = new WorkspaceModel();
				Files.createDirectories(workspacePath.getParent()); // Ensure the folder exists.
				// The default file is written before the legacy check below, so the read inside
				// addProject parses it instead of calling create again.
				try (BufferedWriter w = Files.newBufferedWriter(workspacePath, StandardCharsets.UTF_8)) {
					w.write(Json.encodePrettily(workspaceModel));
				}

				// Check if we are in legacy /testcases case, in which case we will automatically add the project
				if (legacyTestcasesDirectoryExist()) {
					logger.info("Auto-adding existing /testcases folder as a new project");
					ProjectModel legacyProject = new ProjectModel();
					// The legacy folder sits next to the working directory: with a working
					// directory of /opt/josf/app this is /opt/josf/testcases.
					legacyProject.setLocation(Paths.get("").toAbsolutePath().getParent().resolve("testcases").toAbsolutePath().toString());
					legacyProject.setName("Default JOSF project");

					addProject(legacyProject, ProjectType.WEB_AUTOMATION, null);

					// Copy an existing licence.key file into the project settings.
					boolean hasLicenceKeyFile = Files.exists(Paths.get("licence.key"));
					boolean hasLicenceSetting = JosfSettingsRoutes.getSettings(legacyProject.getLocation()).licence != null;
					if(hasLicenceKeyFile && !hasLicenceSetting) {
						logger.info("Licence.key file found. Adding the licence to the project settings");
						TestPreferences settings = JosfSettingsRoutes.getSettings(legacyProject.getLocation());
						String licence = new String(Files.readAllBytes(Paths.get("licence.key")));
						settings.setLicence(licence);
						JosfSettingsRoutes.update(legacyProject.getLocation(), settings);
						logger.info("Licence added to the project settings.");
					}
				}
			} catch (IOException ex) {
				logger.error(ex);
			}
		}
	}

	private boolean legacyTestcasesDirectoryExist() {
		synchronized (LOCK) {
			return Paths.get("").toAbsolutePath().getParent().resolve("testcases").toFile().exists();
		}
	}

	public TelemetryModel getTelemetryModel() {
		WorkspaceModel model = read();
		return model.getTelemetry();
	}

	public void setTelemetryModel(TelemetryModel telemetryModel) {
		synchronized (LOCK) {
			WorkspaceModel model = read();
			model.setTelemetry(telemetryModel);
			update(model);
		}
	}
	
}
