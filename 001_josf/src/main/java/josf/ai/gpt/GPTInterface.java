package josf.ai.gpt;

import java.util.function.Consumer;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.HistoryEntry;

/**
 * Call order: start, then any restoreHistory calls, then ask. Callbacks may arrive on a thread
 * other than the caller's.
 */
public interface GPTInterface {

    /**
     * Call this first with a required non-null ChatContext.
     */
    void start(ChatContext context);

    /**
     * Injects a previous Q&A turn from the UI conversation so the LLM
     * has full context of what has already been discussed.
     */
    void restoreHistory(HistoryEntry entry);

    /**
     * Asks the LLM a question via the ChatMessage object.
     * Response is streamed back via onNext.
     */
    void ask(ChatMessage message, Consumer<String> onNext, Consumer<Throwable> onError, Runnable onComplete);

    /**
     * Cancels the currently in-progress request (if any), and prevents new API calls
     * from being made.
     */
    default void cancel() {}

    /**
     * Delivers the result of a frontend-executed tool back to the waiting streaming thread.
     */
    default void submitFrontendToolResult(String resultJson) {}
}
