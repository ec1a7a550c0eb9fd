package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hashids.Hashids;

public class ProjectModel {

    @Getter private String id;  	// Unique identifier
    @Getter @Setter private String name;
    @Setter private String location;
    @Getter @Setter private VersionControlSettings versionControlSettings;
    @JsonDeserialize(using = AISettingsListDeserializer.class)
    @Getter @Setter private List<AISettingsInterface> aiSettings = new ArrayList<>();
    
    // Additional attributes
    @JsonIgnore @Setter private boolean exists;
    
    public String version;

    public ProjectModel() {
        // The id is derived from the current time in milliseconds, so two models created in the
        // same millisecond get the same id.
        this.id = new Hashids("project", 3, "acefghkopqrstxy123456789").encode(System.currentTimeMillis());
    }

    /**
     * Get the AI Setting profile that matches the provided unique identifier.
     */
    @JsonIgnore
    public AISettingsInterface getAiSettingsById(String aiSettingsId) {
        // Returns null when there are no settings, the id is null or nothing matches. The first
        // setting with an equal id wins.
        if (aiSettings == null || aiSettings.isEmpty() || aiSettingsId == null) {
            return null;
        }
        return aiSettings.stream()
                .filter(s -> aiSettingsId.equals(s.getId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the full path to the project location
     */
    public String getLocation() {
        // Relative locations resolve against the process working directory. The location must be
        // set before this is called.
        return Paths.get(location).toAbsolutePath().toString();
    }

    /**
     * Is the project protected by means of security through encryption. This is done by looking for a
     * JOSF storage file.
     */
    public boolean isProtected() {
        // Uses the raw location, so a relative path resolves against the working directory, just
        // as in getLocation.
        return Paths.get(location, "security", "__STORAGE.jks").toFile().exists();
    }

    /**
     * Write a description to the project README.
     */
    @JsonIgnore
    public void setDescription(String description) {
        // Null empties the README instead of leaving it untouched.
        if(description == null) description = "";
        File dir = Paths.get(getLocation()).toFile();
        File[] files = dir.listFiles();
        File readmeFile = null;

        if(files != null) {
            for(File f : files) {
                if(f.getName().equalsIgnoreCase("readme.md")) { // file name is case insensitive
                    readmeFile = f;
                    break;
                }
            }
        }

        if(readmeFile == null) {
            readmeFile = Paths.get(getLocation(), "README.md").toFile(); // force create description file
        }

        try {
            // Replaces the whole file. A write error reaches the caller.
            Files.writeString(readmeFile.toPath(), description);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @JsonProperty
    public String getDescription() {
        // A missing folder or README gives an empty string, as does a read error.
        File dir = Paths.get(getLocation()).toFile();
        File[] files = dir.listFiles();
        File readmeFile = null;

        if(files != null) {
            for(File f : files) {
                if(f.getName().equalsIgnoreCase("readme.md")) {
                    readmeFile = f;
                    break;
                }
            }
        }

        if(readmeFile != null) {
            try {
                // Decoded as UTF-8, the charset setDescription writes.
                return new String(Files.readAllBytes(readmeFile.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }
}
