package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/** Base of the AI settings profiles: id, platform and model (or deployment) name. */
@Getter @Setter
public abstract class AbstractGPTSettings implements AISettingsInterface {
    private String id;
    private String platform;
    private String modelName;
}
