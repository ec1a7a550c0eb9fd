package josf.ai.gpt.models;

import io.vertx.core.json.JsonObject;

/**
 * One typed piece of a streamed answer. Its string form is the JSON sent on the chat socket:
 * {"type": ..., "content": ...}; a usage update is sent as an object.
 */
public class ResponseChunk {
    private final ResponseChunkType type;
    private final Object content;

    public ResponseChunk(ResponseChunkType type, Object content) {
        this.type = type;
        this.content = content;
    }

    @Override
    public String toString() {
        Object value = content instanceof UsageUpdate ? JsonObject.mapFrom(content) : content;
        return new JsonObject().put("type", type.name()).put("content", value).encode();
    }
}
