package nl.sellavik.apiModelling.clt;

import lombok.Data;

/** Module-version info of a deployed module; its token is the module version. */
@Data
public class ModuleVersionInfo {
    private String versionToken;
}
