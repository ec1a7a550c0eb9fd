package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/** A project's AI connection profile for Claude on Azure. */
@Getter @Setter
public class AzureClaudeGPTSettings extends AbstractGPTSettings {
    private String apiKey;
    private String connectionString;
}
