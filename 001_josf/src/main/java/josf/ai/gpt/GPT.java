package josf.ai.gpt;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ChatTask;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.prompt.PrePromptBuilder;
import josf.ai.gpt.tools.AgentDocumentationTool;
import josf.ai.gpt.tools.EmitStepTableTool;
import josf.ai.gpt.tools.ExecuteStepTool;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.GetApiRecordingTool;
import josf.ai.gpt.tools.GetBrowserContextTool;
import josf.ai.gpt.tools.GetLocationStrategiesTool;
import josf.ai.gpt.tools.GetModelDetailTool;
import josf.ai.gpt.tools.GetTestContextTool;
import josf.ai.gpt.tools.LoadInstructionsTool;
import josf.ai.gpt.tools.QuestionTool;
import josf.ai.gpt.tools.SearchModelsTool;
import josf.ai.gpt.tools.SupportDocumentationTool;

/**
 * Holds the conversation, the tool set, and the cancel and frontend-tool handshakes shared by the
 * provider subclasses.
 */
public abstract class GPT implements GPTInterface {

    /**
     * Static, so it is shared by every instance. Fallback values are cached for the VM's lifetime
     * as well.
     */
    private static final Map<String, Long> modelContextWindowCache = new ConcurrentHashMap<>();

    protected List<ChatMessage> chatHistory = new ArrayList<>();
    protected List<GPTTool> gptTools = new ArrayList<>();
    protected ChatContext context;
    protected ChatTask chatTask;
    private String projectId;

    /** Set by subclasses when a request starts streaming; running it cancels the in-flight API call. */
    protected final AtomicReference<Runnable> cancelAction = new AtomicReference<>();

    /** Set to true when cancel() is called; checked in the tool loop to prevent new API calls. */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Holds the pending future while a frontend-executed tool
     * is waiting for the frontend to submit its result.
     */
    private final AtomicReference<CompletableFuture<String>> pendingFrontendToolResult = new AtomicReference<>();

    protected GPT() {}

    /**
     * @param context required ChatContext instance. Holds information about the page, browser, and selected project
     */
    @Override
    public void start(ChatContext context) {
        this.context = context;
        this.projectId = context.getProjectId();
        this.chatTask = context.getTask();
        // Without tool permission the list stays empty, so no tools are sent.
        if (context.isCanUseTools()) {
            // List order is the order the tools are sent in. ClaudeGPT puts its cache marker on
            // the last tool.
            this.gptTools = new ArrayList<>(List.of(
                    new EmitStepTableTool(),
                    new ExecuteStepTool(context),
                    new QuestionTool(),
                    new GetLocationStrategiesTool(),
                    new GetApiRecordingTool(),
                    new LoadInstructionsTool(context),
                    new SearchModelsTool(context),
                    new GetModelDetailTool(context),
                    new GetBrowserContextTool(context),
                    new GetTestContextTool(context),
                    new AgentDocumentationTool(),
                    new SupportDocumentationTool()
            ));
        }
        // The preprompt is added only to an empty history, so calling restoreHistory before start
        // leaves out the system prompt.
        if (chatHistory.isEmpty()) {
            PrePromptBuilder builder = new PrePromptBuilder(context, gptTools);
            String preprompt = builder.buildPrePrompt();
            ChatMessage systemMessage = new ChatMessage();
            systemMessage.setOwner("system");
            systemMessage.setText(preprompt);
            chatHistory.add(systemMessage);
        }
    }

    protected String getProjectId() {
        return projectId;
    }

    /**
     * Unblocks a waiting frontend-executed tool with its result.
     * Has no effect if no tool is currently waiting.
     */
    @Override
    public void submitFrontendToolResult(String result) {
        // Clearing the slot first means each waiter is completed at most once. Results that arrive
        // with no waiter are dropped.
        CompletableFuture<String> future = pendingFrontendToolResult.getAndSet(null);
        if (future != null) future.complete(result);
    }

    /**
     * Blocks the streaming thread until the frontend posts a result via
     * {@link #submitFrontendToolResult}, or until a 30-second timeout expires.
     */
    protected String awaitFrontendToolResult() {
        // A new future replaces any earlier one, so a result submitted before this point is lost.
        CompletableFuture<String> future = new CompletableFuture<>();
        pendingFrontendToolResult.set(future);
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return new JsonObject().put("error", "Frontend tool timed out").encode();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new JsonObject().put("error", "Interrupted while waiting for frontend tool result").encode();
        } catch (Exception e) {
            // A null exception message gives an "error" key with a null value.
            return new JsonObject().put("error", e.getMessage()).encode();
        }
    }

    /** Returns true if the named tool is marked as frontend-executed. */
    protected boolean isFrontendTool(String toolName) {
        return gptTools.stream()
                .filter(t -> t.getName().equals(toolName))
                .findFirst()
                .map(GPTTool::isFrontendTool)
                .orElse(false);
    }

    /**
     * {@inheritDoc}
     * Sets the cancellation flag (so new API calls are prevented) and immediately
     * closes any in-flight stream via the stored cancel action.
     */
    @Override
    public void cancel() {
        // The flag is set before the stream is closed, so onComplete already sees cancelled when
        // it runs.
        cancelled.set(true);
        // getAndSet ensures the close runs only once even if cancel is called repeatedly.
        Runnable action = cancelAction.getAndSet(null);
        if (action != null) {
            action.run();
        }
    }

    /**
     * {@inheritDoc}
     * Converts a UI {@link HistoryEntry} into a {@link ChatMessage} so the LLM
     * has the full conversation as context on the next question.
     */
    @Override
    public void restoreHistory(HistoryEntry entry) {
        ChatMessage message = new ChatMessage();
        // The role is used verbatim. ClaudeGPT only sends "user" and "assistant" entries as turns.
        message.setOwner(entry.getRole());
        message.setText(entry.getContent());
        chatHistory.add(message);
    }

    /**
     * Returns the context window size in tokens for the given model, fetching it
     * from the provider on the first call and caching the result for all subsequent
     * calls to the same model for the lifetime of the VM.
     */
    protected long getContextWindow(String modelId) {
        // May block while fetching. The lambda runs at most once per model id.
        return modelContextWindowCache.computeIfAbsent(modelId, this::fetchContextWindow);
    }

    /**
     * Fetches the maximum input token count for {@code modelId} from the provider.
     * Called at most once per model (result is cached by {@link #getContextWindow}).
     * Implementations must never throw — return a safe default on any error.
     */
    protected abstract long fetchContextWindow(String modelId);

}
