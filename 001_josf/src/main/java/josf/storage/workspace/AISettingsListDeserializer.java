/*
 * Reads the aiSettings value either as an array or as a single legacy object. Each element is
 * turned into its concrete class through AISettingsInterface's platform mapping and collected into
 * a new list. Any other JSON node yields an empty list.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AISettingsListDeserializer extends JsonDeserializer<List<AISettingsInterface>> {

    @Override
    public List<AISettingsInterface> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        ObjectMapper mapper = (ObjectMapper) p.getCodec();
        JsonNode node = mapper.readTree(p);
        List<AISettingsInterface> result = new ArrayList<>();

        if (node.isArray()) {
            for (JsonNode element : node) {
                AISettingsInterface setting = mapper.convertValue(element, AISettingsInterface.class);
                ensureId(setting);
                result.add(setting);
            }
        } else if (node.isObject()) {
            // Legacy towards new list structure: single object
            AISettingsInterface setting = mapper.convertValue(node, AISettingsInterface.class);
            ensureId(setting);
            result.add(setting);
        }
        return result;
    }

    /**
     * A null or blank id is replaced with a random UUID so getAiSettingsById can match the
     * setting, but only for AbstractGPTSettings subclasses, which expose setId.
     */
    private void ensureId(AISettingsInterface setting) {
        if ((setting.getId() == null || setting.getId().isBlank()) && setting instanceof AbstractGPTSettings) {
            ((AbstractGPTSettings) setting).setId(UUID.randomUUID().toString());
        }
    }
}
