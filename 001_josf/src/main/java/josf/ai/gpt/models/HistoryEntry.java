/*
 * One stored chat message, optionally linked to a tool call by id and name.
 */
package josf.ai.gpt.models;

import lombok.Data;

@Data
public class HistoryEntry {
    String role;
    String content;
    String toolCallId;
    String toolName;
}
