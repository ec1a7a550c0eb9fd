package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/** A project's AI connection profile for OpenAI. */
@Getter @Setter
public class OpenAIGPTSettings extends AbstractGPTSettings {
    private String apiKey;
}
