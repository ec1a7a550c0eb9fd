package nl.sellavik.apiModelling.clt;

import lombok.Data;

/** A module version and API version pair. */
@Data
public class VersionInfo {
    private String moduleVersion;
    private String apiVersion;
}
