package josf.ai.gpt.models;

import lombok.Data;

/** One chat turn: the owner ("system", "user" or "assistant") and its text. */
@Data
public class ChatMessage {
    String owner;
    String text;
}
