package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/** A project's AI connection profile for Anthropic's Claude. */
@Getter @Setter
public class ClaudeGPTSettings extends AbstractGPTSettings {
    private String apiKey;
}
