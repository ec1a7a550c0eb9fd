package josf.ai.gpt;

import com.anthropic.client.AnthropicClientAsync;
import com.anthropic.client.okhttp.AnthropicOkHttpClientAsync;
import com.anthropic.core.JsonValue;
import com.anthropic.core.http.AsyncStreamResponse;
import com.anthropic.models.messages.CacheControlEphemeral;
import com.anthropic.models.messages.ContentBlockParam;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.MessageParam;
import com.anthropic.models.messages.RawMessageStreamEvent;
import com.anthropic.models.messages.TextBlockParam;
import com.anthropic.models.messages.ThinkingConfigAdaptive;
import com.anthropic.models.messages.ThinkingConfigEnabled;
import com.anthropic.models.messages.ThinkingConfigParam;
import com.anthropic.models.messages.Tool;
import com.anthropic.models.messages.ToolChoiceAuto;
import com.anthropic.models.messages.ToolResultBlockParam;
import com.anthropic.models.messages.ToolUnion;
import com.anthropic.models.messages.ToolUseBlockParam;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.ai.gpt.models.UsageUpdate;
import josf.ai.gpt.tools.LoadInstructionsTool;
import josf.storage.workspace.AzureClaudeGPTSettings;
import josf.storage.workspace.ClaudeGPTSettings;

/**
 * Each request is rebuilt in full from chatHistory, the persisted tool exchanges of earlier turns
 * and the tool exchanges of the current turn. Only a final text answer, or the empty answer of a
 * turn that ended in ask_questions, is committed to chatHistory.
 */
public class ClaudeGPT extends GPT {

    /**
     * The enabled thinking budgets in buildThinkingConfig (1024 and 8192 tokens) have to stay
     * below this output cap, because the budget is part of it.
     */
    private static final long DEFAULT_MAX_TOKENS = 16000L;
    /**
     * This mapper is shared by every instance and is used only for reading JSON into maps.
     */
    private static final ObjectMapper SCHEMA_MAPPER = new ObjectMapper();

    private final AnthropicClientAsync client;
    private final String deploymentName;
    private final boolean isAzure;

    /**
     * Tool-use exchanges (tool-call + tool-result pairs) from each past assistant turn.
     * Index i corresponds to the (i+1)-th assistant message in {@code chatHistory}.
     * Used to reconstruct the full conversation history on subsequent requests.
     */
    private final List<List<MessageParam>> persistedTurnExchanges = new ArrayList<>();

    // Constructor for Azure Claude
    public ClaudeGPT(AzureClaudeGPTSettings settings) {
        deploymentName = settings.getModelName();
        isAzure = true;
        client = AnthropicOkHttpClientAsync.builder()
                .apiKey(settings.getApiKey())
                // Azure connection string should point to the base Anthropic endpoint
                .baseUrl(normalizeBaseUrl(settings.getConnectionString()))
                .build();
    }

    // Constructor for Anthropic
    public ClaudeGPT(ClaudeGPTSettings settings) {
        deploymentName = settings.getModelName();
        isAzure = false;
        client = AnthropicOkHttpClientAsync.builder()
                .fromEnv() // base URL from setting anthropic.baseUrl, when set
                .apiKey(settings.getApiKey())
                .build();
    }

    private static String normalizeBaseUrl(String url) {
        // Strip any trailing path segments the user may have included
        String normalized = url.replaceAll("/v1/messages$", "")
                .replaceAll("/messages$", "");
        // Remove trailing slash
        if (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /**
     * The copy also keeps only the text, so any other field of the caller's message is not sent.
     */
    @Override
    public void ask(ChatMessage message, Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
        // Copy message to avoid mutating the caller's object
        ChatMessage userMessage = new ChatMessage();
        userMessage.setOwner("user");
        userMessage.setText(message.getText());
        chatHistory.add(userMessage);

        // Cache breakpoint: most-recent prior message (not the message just added)
        int cacheIndex = chatHistory.size() - 2;
        // With history [system, user1, assistant1, user2] the breakpoint is index 2 (assistant1).
        // With [system, user1] it is 0, which shouldCache in sendWithToolLoop never marks. The
        // empty list marks the start of a new turn.
        sendWithToolLoop(new ArrayList<>(), cacheIndex, onChunk, onError, onDone);
    }

    /** A restored answer gets an empty entry, so every answer keeps the entry of its own turn. */
    @Override
    public void restoreHistory(HistoryEntry entry) {
        super.restoreHistory(entry);
        if ("assistant".equals(entry.getRole())) {
            persistedTurnExchanges.add(new ArrayList<>());
        }
    }

    /**
     * Recursively drives the tool loop.
     * <ul>
     *   <li>Builds a full request from {@code chatHistory} + {@code toolExchanges}.</li>
     *   <li>Streams text chunks via {@code onChunk}.</li>
     *   <li>If Claude calls tools, executes them, appends them to the tool exchanges, and recurses.</li>
     *   <li>Calls {@code onDone} when Claude produces a pure-text final answer, when ask_questions
     *   was called, or when the request was cancelled.</li>
     * </ul>
     *
     * @param toolExchanges raw tool-call/tool-result pairs from the previous iteration
     * @param cacheIndex    index in {@code chatHistory} to mark as a cache breakpoint
     */
    private void sendWithToolLoop(
            List<MessageParam> toolExchanges,
            int cacheIndex,
            Consumer<String> onChunk,
            Consumer<Throwable> onError,
            Runnable onDone) {

        // Only reset cancellation at the start of a fresh turn, not in recursive tool calls
        if (toolExchanges.isEmpty()) {
            // Recursive calls always pass at least the assistant tool_use message and the user
            // tool_result message, so a cancel() made during the tool loop stays in effect.
            cancelled.set(false);
        }

        MessageCreateParams.Builder chatBuilder = MessageCreateParams.builder()
                .model(deploymentName)
                .maxTokens(DEFAULT_MAX_TOKENS)
                .thinking(buildThinkingConfig());

        CacheControlEphemeral cacheControl = CacheControlEphemeral.builder().build();

        // Collect all system prompts into a single list and mark up to the last three for caching.
        // Budget: 4 cache blocks max.
        final int MAX_CACHE_BLOCKS = 4;
        List<TextBlockParam> systemBlocks = new ArrayList<>();

        // Add the initial system prompt from chatHistory (owner="system")
        for (ChatMessage chat : chatHistory) {
            // Only the first non-empty system message is used. Other system entries are dropped
            // here and skipped again where the turns are rebuilt below.
            if ("system".equals(chat.getOwner()) && chat.getText() != null && !chat.getText().isEmpty()) {
                systemBlocks.add(TextBlockParam.builder().text(chat.getText()).build());
                break; // Only the first system prompt
            }
        }

        // Add any loaded instruction constraints
        if (context != null) {
            List<String> constraints = context.getLoadedConstraintPrompts();
            if (constraints != null) {
                // Constraint prompts follow the preprompt in list order, so the most recently
                // loaded ones are the ones that get cached.
                constraints.forEach(c -> systemBlocks.add(TextBlockParam.builder().text(c).build()));
            }
        }

        // Cache the last system blocks
        int maxSystemCached = MAX_CACHE_BLOCKS - 2; // Leave room for message + tools blocks
        // With 5 system blocks and 2 to cache, firstCachedIdx is 3, so blocks 3 and 4 get
        // cacheControl. With 2 blocks it is 0, so both are cached.
        int firstCachedIdx = Math.max(0, systemBlocks.size() - maxSystemCached);

        List<TextBlockParam> cachedSystemBlocks = new ArrayList<>();
        for (int i = 0; i < systemBlocks.size(); i++) {
            TextBlockParam block = systemBlocks.get(i);
            if (i >= firstCachedIdx) {
                // TextBlockParam is immutable, so the block is rebuilt from its text with
                // cacheControl added.
                block = TextBlockParam.builder()
                        .text(block.text())
                        .cacheControl(cacheControl)
                        .build();
            }
            cachedSystemBlocks.add(block);
        }
        // The system parameter is left out entirely when there is neither a preprompt nor a
        // constraint.
        if (!cachedSystemBlocks.isEmpty()) {
            chatBuilder.systemOfTextBlockParams(cachedSystemBlocks);
        }

        // Rebuild user/assistant turns from chatHistory (skip system entries)
        int assistantTurnIdx = 0;
        for (int i = 0; i < chatHistory.size(); i++) {
            ChatMessage chat = chatHistory.get(i);
            if ("system".equals(chat.getOwner())) continue;

            // cacheIndex stays the same across recursive tool iterations, so every iteration marks
            // the same message and can reuse the cached prefix.
            boolean shouldCache = (i == cacheIndex && i > 0);
            // A null text is sent as an empty string.
            String text = (chat.getText() != null) ? chat.getText() : "";

            if ("user".equals(chat.getOwner())) {
                if (shouldCache) {
                    chatBuilder.addMessage(MessageParam.builder()
                            .role(MessageParam.Role.USER)
                            .contentOfBlockParams(List.of(ContentBlockParam.ofText(
                                    TextBlockParam.builder().text(text).cacheControl(cacheControl).build())))
                            .build());
                } else {
                    chatBuilder.addUserMessage(text);
                }
            } else if ("assistant".equals(chat.getOwner())) {
                // Replay persisted tool-use exchanges from earlier turns
                if (assistantTurnIdx < persistedTurnExchanges.size()) {
                    // The stored tool_use/tool_result messages come before the assistant's final
                    // text, which reproduces the order they had in the live turn.
                    for (MessageParam exchange : persistedTurnExchanges.get(assistantTurnIdx)) {
                        chatBuilder.addMessage(exchange);
                    }
                }
                if (text.isEmpty()) {
                    // A turn that ended in ask_questions has no answer text: its tool exchange
                    // stands alone, and an empty message would be refused.
                } else if (shouldCache) {
                    chatBuilder.addMessage(MessageParam.builder()
                            .role(MessageParam.Role.ASSISTANT)
                            .contentOfBlockParams(List.of(ContentBlockParam.ofText(
                                    TextBlockParam.builder().text(text).cacheControl(cacheControl).build())))
                            .build());
                } else {
                    chatBuilder.addAssistantMessage(text);
                }
                // Every assistant message advances the index, including those added by
                // restoreHistory.
                assistantTurnIdx++;
            }
        }

        // Append any in-flight tool-use/tool-result exchanges from this loop iteration
        for (MessageParam msg : toolExchanges) {
            // In-flight exchanges go after the latest user message, so the newest tool results end
            // the request.
            chatBuilder.addMessage(msg);
        }

        // Register tools — mark the last tool with cacheControl (tools count against the 4-block limit)
        if (!gptTools.isEmpty()) {
            // Without tools, neither tools nor toolChoice is sent.
            chatBuilder.tools(buildClaudeTools());
            chatBuilder.toolChoice(ToolChoiceAuto.builder().build());
        }

        // Accumulators for this iteration
        Map<Long, PendingToolCall> pendingTools = new LinkedHashMap<>();
        List<String> fullResponse = new ArrayList<>();
        // Thinking blocks with their signatures: while thinking is enabled the API requires them
        // ahead of the tool_use blocks when the assistant message is sent back.
        Map<Long, ContentBlockParam> thinkingBlocks = new LinkedHashMap<>();

        // The first call for a model may block on a model lookup. After that the cached value is
        // used.
        long contextWindow = getContextWindow(deploymentName);
        UsageUpdate usageUpdate = new UsageUpdate();
        usageUpdate.setContextWindow(contextWindow);

        AsyncStreamResponse<RawMessageStreamEvent> stream =
                client.messages().createStreaming(chatBuilder.build());
        // Each iteration replaces the action, so cancel() always closes the stream currently in
        // flight.
        cancelAction.set(stream::close);

        // Callbacks run on the stream's thread. onComplete may start the next request from inside
        // itself.
        stream.subscribe(new AsyncStreamResponse.Handler<>() {
            @Override
            public void onNext(RawMessageStreamEvent event) {
                // Capture input token count (includes cache-read + cache-creation tokens).
                event.messageStart().ifPresent(start -> {
                    long inputTokens = start.message().usage().inputTokens();
                    long cacheCreation = start.message().usage().cacheCreationInputTokens().orElse(0L);
                    long cacheRead = start.message().usage().cacheReadInputTokens().orElse(0L);
                    // Example: 120 uncached + 3000 cache-creation + 40000 cache-read = 43120 input
                    // tokens. With a 200000 window the integer percentage is 21.
                    long totalInputTokens = inputTokens + cacheCreation + cacheRead;
                    usageUpdate.setInputTokens(totalInputTokens);
                    // A non-positive window reports 0% instead of dividing by zero.
                    usageUpdate.setPct(contextWindow > 0 ? (totalInputTokens * 100L / contextWindow) : 0L);
                    onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, usageUpdate).toString());
                });

                // Capture output tokens from the delta that carries the final usage figures
                event.messageDelta().ifPresent(delta -> {
                    usageUpdate.setOutputTokens(delta.usage().outputTokens());
                    // The same UsageUpdate is sent again, so each USAGE chunk carries input and
                    // output counts together.
                    onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, usageUpdate).toString());
                });

                // Accumulate tool-call metadata (id + name arrive on block start)
                event.contentBlockStart().ifPresent(start -> {
                    start.contentBlock().toolUse().ifPresent(toolUse ->
                            pendingTools.put(start.index(), new PendingToolCall(toolUse.id(), toolUse.name())));
                    start.contentBlock().thinking().ifPresent(thinking ->
                            thinkingBlocks.put(start.index(), ContentBlockParam.ofThinking(thinking.toParam())));
                    start.contentBlock().redactedThinking().ifPresent(redacted ->
                            thinkingBlocks.put(start.index(), ContentBlockParam.ofRedactedThinking(redacted.toParam())));
                });

                // Stream thinking + text + accumulate tool-call arguments
                event.contentBlockDelta().ifPresent(blockDelta -> {
                    blockDelta.delta().inputJson().ifPresent(jsonDelta -> {
                        // Deltas for blocks without a tool_use entry are ignored.
                        PendingToolCall call = pendingTools.get(blockDelta.index());
                        if (call != null) call.appendJson(jsonDelta.partialJson());
                    });
                    // Thinking is streamed to the UI and kept only for this turn's tool_use message.
                    // It is never added to fullResponse.
                    blockDelta.delta().thinking().ifPresent(thinkingDelta -> {
                        thinkingBlocks.computeIfPresent(blockDelta.index(), (index, block) -> ContentBlockParam.ofThinking(block.asThinking()
                                .toBuilder().thinking(block.asThinking().thinking() + thinkingDelta.thinking()).build()));
                        onChunk.accept(new ResponseChunk(ResponseChunkType.REASONING, thinkingDelta.thinking()).toString());
                    });
                    blockDelta.delta().signature().ifPresent(signatureDelta ->
                            thinkingBlocks.computeIfPresent(blockDelta.index(), (index, block) -> ContentBlockParam.ofThinking(block.asThinking()
                                    .toBuilder().signature(signatureDelta.signature()).build())));
                    blockDelta.delta().text().ifPresent(textDelta -> {
                        String deltaText = textDelta.text();
                        onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, deltaText).toString());
                        fullResponse.add(deltaText);
                    });
                });
            }

            @Override
            public void onComplete(Optional<Throwable> error) {
                // On error, onDone is not run and no assistant turn is committed. The user message
                // added in ask stays in chatHistory.
                if (error.isPresent()) {
                    onError.accept(error.get());
                    return;
                }

                String responseText = String.join("", fullResponse);

                // Any tool_use makes this an intermediate step. Text streamed before the tools is
                // kept in the same assistant message.
                if (!pendingTools.isEmpty()) {
                    // Build assistant message containing thinking, text prefix (if any) + tool_use blocks
                    List<ContentBlockParam> assistantContent = new ArrayList<>(thinkingBlocks.values());
                    if (!responseText.isEmpty()) {
                        assistantContent.add(ContentBlockParam.ofText(
                                TextBlockParam.builder().text(responseText).build()));
                    }
                    for (PendingToolCall call : pendingTools.values()) {
                        assistantContent.add(ContentBlockParam.ofToolUse(
                                ToolUseBlockParam.builder()
                                        .id(call.getId())
                                        .name(call.getName())
                                        .input(parseToolInput(call.getJson()))
                                        .build()));
                    }

                    // This is a copy, so the caller's list is unchanged. After two tool rounds it
                    // holds four messages.
                    List<MessageParam> newExchanges = new ArrayList<>(toolExchanges);
                    newExchanges.add(MessageParam.builder()
                            .role(MessageParam.Role.ASSISTANT)
                            .contentOfBlockParams(assistantContent)
                            .build());

                    // Build tool_result blocks
                    List<ContentBlockParam> toolResults = new ArrayList<>();
                    boolean questionToolCalled = false;
                    for (PendingToolCall call : pendingTools.values()) {
                        // Once cancelled, the remaining tools are not run. The turn still ends at
                        // the cancel check below.
                        if (cancelled.get()) break;
                        String toolName = call.getName();
                        // A tool called without arguments streams no JSON, so it is treated as an
                        // empty object.
                        String toolInput = call.getJson().isEmpty() ? "{}" : call.getJson();
                        // Arguments that are not valid JSON, e.g. cut off at the token cap, are
                        // shown as an empty object; executeToolCall answers them with an error.
                        JsonObject parsedInput;
                        try {
                            parsedInput = new JsonObject(toolInput);
                        } catch (DecodeException e) {
                            parsedInput = new JsonObject();
                        }

                        // Extract the 'subject' field from the tool call schema
                        String subject = parsedInput.getString("subject", toolName);
                        // This removal affects only the copy shown in the UI, because
                        // executeToolCall parses the call's JSON again.
                        parsedInput.remove("subject");

                        // Send subject to UI, but give tool the actual parsed JSON (without subject)
                        JsonObject toolCallJson = new JsonObject()
                                .put("name", toolName)
                                .put("subject", subject)
                                .put("input", parsedInput);
                        String result;
                        // A duplicate call still gets a tool_result, so every tool_use id in the
                        // assistant message is answered. It is not shown in the UI.
                        if ("ask_questions".equals(toolName) && questionToolCalled) {
                            result = new JsonObject()
                                    .put("error", "ask_questions may only be called once per response. This duplicate call was ignored.")
                                    .encode();
                        } else {
                            boolean isFrontend = isFrontendTool(toolName);
                            if (isFrontend) {
                                toolCallJson.put("frontend", true);
                            }
                            onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_CALL, toolCallJson.encode()).toString());
                            if (isFrontend) {
                                // This blocks the stream thread for up to 30 seconds.
                                result = awaitFrontendToolResult();
                            } else {
                                result = executeToolCall(call);
                            }
                            onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_RESULT, result).toString());
                            if ("ask_questions".equals(toolName)) {
                                questionToolCalled = true;
                            }
                        }
                        toolResults.add(ContentBlockParam.ofToolResult(ToolResultBlockParam.builder()
                                .toolUseId(call.getId())
                                .content(ToolResultBlockParam.Content.ofString(result))
                                .build()));
                    }

                    // All results go in one user message directly after the assistant tool_use
                    // message.
                    newExchanges.add(MessageParam.builder()
                            .role(MessageParam.Role.USER)
                            .contentOfBlockParams(toolResults)
                            .build());

                    // Stop the loop if ask_questions was called - wait for user to answer
                    // Also stop if the response was cancelled by the user
                    if (questionToolCalled || cancelled.get()) {
                        // A question is kept as an answer without text after its tool exchange, so
                        // the user's reply follows what was asked. A cancel commits nothing.
                        if (questionToolCalled) {
                            ChatMessage question = new ChatMessage();
                            question.setOwner("assistant");
                            question.setText("");
                            chatHistory.add(question);
                            persistedTurnExchanges.add(newExchanges);
                        }
                        onDone.run();
                        return;
                    }

                    // Recurse: send updated exchanges back to Claude
                    sendWithToolLoop(newExchanges, cacheIndex, onChunk, onError, onDone);

                } else {
                    // Pure text final answer - commit the assistant turn to chatHistory
                    ChatMessage assistantAnswer = new ChatMessage();
                    assistantAnswer.setOwner("assistant");
                    assistantAnswer.setText(responseText);
                    // Only the final text is committed. Earlier text prefixes stay inside the tool
                    // exchanges.
                    chatHistory.add(assistantAnswer);

                    // Persist tool-use exchanges so future turns can reconstruct the full conversation;
                    // every answer adds an entry, empty when it used no tools.
                    persistedTurnExchanges.add(new ArrayList<>(toolExchanges));

                    onDone.run();
                }
            }
        });
    }

    /** Builds the tools array for the Anthropic request, annotating last tool with cacheControl. */
    private List<ToolUnion> buildClaudeTools() {
        // If instruction constraints are loaded, the documentation has already been provided—drop LoadInstructionsTool
        List<String> loaded = context != null ? context.getLoadedConstraintPrompts() : null;
        boolean constraintsLoaded = loaded != null && !loaded.isEmpty();

        // Once constraint prompts are loaded, LoadInstructionsTool is not offered again.
        List<ToolUnion> tools = new ArrayList<>(
                gptTools.stream()
                        .filter(t -> !constraintsLoaded || !(t instanceof LoadInstructionsTool))
                        .map(gptTool -> {
                            try {
                                // Copy only type, properties and required from the enriched schema
                                Map<String, Object> schemaMap = SCHEMA_MAPPER.readValue(
                                        gptTool.getEnrichedInputSchema().encode(),
                                        new TypeReference<>() {});
                                // Only type, properties and required are passed on. Any other keys
                                // in the enriched schema are dropped.
                                Tool.InputSchema inputSchema = Tool.InputSchema.builder()
                                        .putAdditionalProperty("type", JsonValue.from(schemaMap.get("type")))
                                        .putAdditionalProperty("properties", JsonValue.from(schemaMap.get("properties")))
                                        .putAdditionalProperty("required", JsonValue.from(schemaMap.get("required")))
                                        .build();
                                return ToolUnion.ofTool(Tool.builder()
                                        .name(gptTool.getName())
                                        .description(gptTool.getDescription())
                                        .inputSchema(inputSchema)
                                        .build());
                            } catch (Exception e) {
                                // A single bad schema fails the whole request build.
                                throw new RuntimeException("Failed to build tool schema for " + gptTool.getName(), e);
                            }
                        })
                        .toList());

        // Mark last tool with cacheControl to cache them as a block
        if (!tools.isEmpty()) {
            int lastIdx = tools.size() - 1;
            // Tool is immutable, so the last one is rebuilt with its name, schema and description
            // plus cacheControl.
            tools.get(lastIdx).tool().ifPresent(tool -> {
                Tool.Builder toolBuilder = Tool.builder()
                        .name(tool.name())
                        .inputSchema(tool.inputSchema())
                        .cacheControl(CacheControlEphemeral.builder().build());
                tool.description().ifPresent(toolBuilder::description);
                tools.set(lastIdx, ToolUnion.ofTool(toolBuilder.build()));
            });
        }

        return tools;
    }

    /** Parses a JSON tool-arguments string into the SDK's typed input object. */
    private ToolUseBlockParam.Input parseToolInput(String json) {
        // JSON that cannot be parsed, including an empty string, leaves the input object empty
        // instead of failing.
        ToolUseBlockParam.Input.Builder builder = ToolUseBlockParam.Input.builder();
        try {
            Map<String, Object> map = SCHEMA_MAPPER.readValue(json, new TypeReference<>() {});
            map.forEach((k, v) -> builder.putAdditionalProperty(k, JsonValue.from(v)));
        } catch (Exception ignored) {}
        return builder.build();
    }

    /** Invokes the matching GPTTool and returns its JSON result as a String. */
    private String executeToolCall(PendingToolCall call) {
        // The first tool with a matching name wins. Unknown names and thrown exceptions both
        // become error JSON, so this never throws.
        try {
            String json = call.getJson().isEmpty() ? "{}" : call.getJson();
            JsonObject input = new JsonObject(json);
            return gptTools.stream()
                    .filter(t -> t.getName().equals(call.getName()))
                    .findFirst()
                    .map(t -> t.execute(input, getProjectId()).encode())
                    .orElse(new JsonObject().put("error", "Unknown tool: " + call.getName()).encode());
        } catch (Exception e) {
            return new JsonObject().put("error", "Tool execution failed: " + e.getMessage()).encode();
        }
    }

    /** Mutable accumulator for a single tool-use block as it streams in. */
    private static final class PendingToolCall {
        /**
         * Argument fragments are concatenated in arrival order and form valid JSON only after the
         * block ends.
         */
        private final String id;
        private final String name;
        private final StringBuilder jsonBuilder = new StringBuilder();

        PendingToolCall(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void appendJson(String chunk) { jsonBuilder.append(chunk); }
        String getId() { return id; }
        String getName() { return name; }
        String getJson() { return jsonBuilder.toString(); }
    }

    private ThinkingConfigParam buildThinkingConfig() {
        final long smallBudget = 1024;
        final long largeBudget = 8192;

        // Without a task, the model chooses its own thinking depth.
        if (chatTask == null) {
            return ThinkingConfigParam.ofAdaptive(ThinkingConfigAdaptive.builder().build());
        }
        // The switch has no default, so every ChatTask constant needs a case here.
        return switch (chatTask) {
            case DESCRIBE_TESTCASE, DESCRIBE_API_REQUEST, DESCRIBE_TEST_ERROR, HELP_DOCUMENTATION ->
                    ThinkingConfigParam.ofEnabled(ThinkingConfigEnabled.builder().budgetTokens(smallBudget).build());
            case CHAT ->
                    ThinkingConfigParam.ofEnabled(ThinkingConfigEnabled.builder().budgetTokens(largeBudget).build());
        };
    }

    /**
     * Any failure or missing value falls back to 200000. An interrupt is re-flagged before
     * returning.
     */
    @Override
    protected long fetchContextWindow(String modelId) {
        if (!isAzure) {
            try {
                return client.models().retrieve(modelId).get().maxInputTokens().orElse(200_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 200_000L;
            } catch (Exception e) {
                return 200_000L;
            }
        }
        // Azure deployments use a fixed default context window.
        return 200_000L;
    }
}
