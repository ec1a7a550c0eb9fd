/*
 * Captures, at construction, what a proposed project folder holds: whether it exists, whether it
 * is empty, whether it has a project.json, and whether the workspace already has it.
 */
package josf.storage.workspace;

import java.io.File;
import java.nio.file.Path;

import lombok.Getter;

import webApp.Starter;

/** What a folder proposed as a project location holds. */
@Getter
public class ProjectProspectLocation {
    private final String location;
    private final boolean exists;
    private final boolean empty;
    private final boolean project;
    private final boolean inWorkspace;

    public ProjectProspectLocation(Path path) {
        File folder = path.toFile();
        String[] files = folder.list();
        this.location = path.toString();
        this.exists = folder.exists();
        // File.list gives null for a missing folder or a plain file, so both count as empty.
        this.empty = files == null || files.length == 0;
        this.project = path.resolve("project.json").toFile().exists();
        this.inWorkspace = Starter.getWorkspace().exists(path);
    }
}
