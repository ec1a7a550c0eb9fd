package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/** A project's AI connection profile for a local Ollama server. */
@Getter @Setter
public class OllamaGPTSettings extends AbstractGPTSettings {
    private String connectionString;
}
