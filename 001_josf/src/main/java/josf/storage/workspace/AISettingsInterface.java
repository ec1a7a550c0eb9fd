/*
 * Lets Jackson pick the concrete settings class from the existing platform property, for example
 * "claude" gives ClaudeGPTSettings. Because visible is true, that value is also passed on to the
 * chosen class.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "platform",
    visible = true
)

@JsonSubTypes({
    @JsonSubTypes.Type(value = AzureOpenAIGPTSettings.class, name = "azure_openai"),
   @JsonSubTypes.Type(value = AzureClaudeGPTSettings.class, name = "azure_claude"),
   @JsonSubTypes.Type(value = ClaudeGPTSettings.class, name = "claude"),
    @JsonSubTypes.Type(value = OpenAIGPTSettings.class, name = "openai"),
    @JsonSubTypes.Type(value = OllamaGPTSettings.class, name = "local_ollama")
})

public interface AISettingsInterface {
    String getId();
    String getPlatform();
    String getModelName();
}
