package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

import nl.sellavik.receivePorts.VersionRoutes;

/** A project's project.json: the version of the server that last wrote the project. */
@Getter @Setter
public class ProjectInfo {
    private String projectVersion = VersionRoutes.getImplementedVersion();
}
