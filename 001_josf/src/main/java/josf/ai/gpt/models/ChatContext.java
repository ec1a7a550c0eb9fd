/*
 * Lombok @Data holder of one conversation's settings, task choice, loaded constraint prompts and
 * message history.
 */
package josf.ai.gpt.models;

import java.util.List;

import lombok.Data;

@Data
public class ChatContext {
    String projectId;
    String conversationId;
    String aiSettingsId;
    boolean canUseTools;
    String testContextId;
    ChatTask task;
    List<String> loadedConstraintPrompts;
    List<HistoryEntry> history;
}
