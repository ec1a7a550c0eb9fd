package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/** Git settings of a project cloned from a remote repository. */
@Getter @Setter
public class VersionControlSettings {
    private String remoteUrl;
    private String username;
    private String password;
    private String alias;
    private String emailAddress;
}
