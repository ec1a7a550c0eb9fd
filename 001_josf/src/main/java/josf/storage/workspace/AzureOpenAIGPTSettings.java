package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/** A project's AI connection profile for OpenAI on Azure. */
@Getter @Setter
public class AzureOpenAIGPTSettings extends AbstractGPTSettings {
    private String apiKey;
    private String connectionString;
}
