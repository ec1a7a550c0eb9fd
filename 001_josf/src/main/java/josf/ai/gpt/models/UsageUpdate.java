/*
 * Token usage figures with Lombok accessors; toString returns the whole object serialized as JSON
 * through Vert.x.
 */
package josf.ai.gpt.models;

import io.vertx.core.json.Json;

import lombok.Data;

@Data
public class UsageUpdate {
    private long inputTokens;
    private long outputTokens;
    private long contextWindow;
    private long pct;

    @Override
    public String toString(){
        return Json.encode(this);
    }
}
