/*
 * Streams chat completions from an OpenAI or Azure OpenAI deployment, runs any tools the model
 * asks for, and sends the conversation again until the model answers with plain text. ask adds the
 * user message to chatHistory and starts sendWithToolLoop. Each round rebuilds the request from
 * chatHistory, the per-turn tool exchanges, the constraint prompts and the current round's
 * exchanges. The stream handler gathers text and tool-call fragments; on completion it either runs
 * the tools and starts another round with the longer exchange list, or stores the final answer.
 * persistedTurnExchanges is kept aligned so that its n-th entry is replayed just before the n-th
 * assistant message.
 */
package josf.ai.gpt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.openai.azure.credential.AzureApiKeyCredential;
import com.openai.client.OpenAIClientAsync;
import com.openai.client.okhttp.OpenAIOkHttpClientAsync;
import com.openai.core.JsonValue;
import com.openai.core.http.AsyncStreamResponse;
import com.openai.models.FunctionDefinition;
import com.openai.models.FunctionParameters;
import com.openai.models.chat.completions.ChatCompletionAssistantMessageParam;
import com.openai.models.chat.completions.ChatCompletionChunk;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.chat.completions.ChatCompletionFunctionTool;
import com.openai.models.chat.completions.ChatCompletionMessageFunctionToolCall;
import com.openai.models.chat.completions.ChatCompletionMessageToolCall;
import com.openai.models.chat.completions.ChatCompletionStreamOptions;
import com.openai.models.chat.completions.ChatCompletionTool;
import com.openai.models.chat.completions.ChatCompletionToolChoiceOption;
import com.openai.models.chat.completions.ChatCompletionToolMessageParam;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
import josf.storage.workspace.AzureOpenAIGPTSettings;
import josf.storage.workspace.OpenAIGPTSettings;

public class OpenAIGPT extends GPT {
    /**
     * Sent as maxCompletionTokens on every round; tool arguments cut off at this cap arrive as
     * JSON that does not parse.
     */
    private static final long DEFAULT_MAX_TOKENS = 16000;

    /**
     * Built once by a constructor and reused for every streaming request.
     */
    private OpenAIClientAsync client;
    /**
     * Sent as the model of each request and used to look up the context window.
     */
    private String deploymentName;
    private String apiKey;
    /**
     * Null marks the plain OpenAI client, and fetchContextWindow then skips the Azure model
     * lookup.
     */
    private String endpoint;

    /** Per-turn tool exchanges (assistant + tool result messages), one entry per assistant answer. */
    private final List<List<Object>> persistedTurnExchanges = new ArrayList<>();

    /**
     * Azure setup: the connection string becomes the base URL and the key is passed as an Azure
     * API key credential.
     */
    public OpenAIGPT(AzureOpenAIGPTSettings settings) {
        this.apiKey = settings.getApiKey();
        this.endpoint = settings.getConnectionString();
        this.deploymentName = settings.getModelName();
        this.client = OpenAIOkHttpClientAsync.builder()
                .baseUrl(endpoint)
                .credential(AzureApiKeyCredential.create(apiKey))
                .build();
    }

    /**
     * Plain OpenAI setup: the builder first reads the environment, then the explicit key is
     * applied.
     */
    public OpenAIGPT(OpenAIGPTSettings settings) {
        this.apiKey = settings.getApiKey();
        this.endpoint = null; // Default to OpenAI API
        this.deploymentName = settings.getModelName();
        this.client = OpenAIOkHttpClientAsync.builder()
                .fromEnv() // base URL from setting openai.baseUrl, when set
                .apiKey(apiKey)
                .build();
    }

    @Override
    public void ask(ChatMessage message,
                    Consumer<String> onChunk,
                    Consumer<Throwable> onError,
                    Runnable onDone) {

        // Only the text of the incoming message is copied; the stored entry always has owner
        // "user", whatever the caller set.
        ChatMessage userMessage = new ChatMessage();
        userMessage.setOwner("user");
        userMessage.setText(message.getText());

        chatHistory.add(userMessage);

        // An empty exchange list marks the first round of a turn, which is the only round that
        // clears the cancelled flag.
        sendWithToolLoop(new ArrayList<>(), onChunk, onError, onDone);
    }

    /** A restored answer gets an empty entry, so every answer keeps the entry of its own turn. */
    @Override
    public void restoreHistory(HistoryEntry entry) {
        super.restoreHistory(entry);
        // Non-assistant entries add nothing, because the request builder only advances its index
        // on assistant messages.
        if ("assistant".equals(entry.getRole())) {
            persistedTurnExchanges.add(new ArrayList<>());
        }
    }

    /**
     * Runs one request round; it calls itself from the stream's completion handler while the model
     * keeps requesting tools, passing the exchanges gathered so far in this turn.
     */
    private void sendWithToolLoop(List<Object> toolExchanges,
                                  Consumer<String> onChunk,
                                  Consumer<Throwable> onError,
                                  Runnable onDone) {
        // Later rounds pass a non-empty list, so a cancel made during a turn stays in force for
        // all of that turn's rounds.
        if (toolExchanges.isEmpty()) {
            cancelled.set(false);
        }
        // Used only to work out the usage percentage reported in USAGE chunks.
        long contextWindow = getContextWindow(deploymentName);

        ChatCompletionCreateParams.Builder chatBuilder =
                ChatCompletionCreateParams.builder()
                        .model(deploymentName)
                        .maxCompletionTokens(DEFAULT_MAX_TOKENS)
                        .streamOptions(ChatCompletionStreamOptions.builder()
                                .includeUsage(true)
                                .build());

        // Build the conversation, injecting each turn's tool exchange pairs
        // right before the matching assistant answer.
        int assistantTurnIdx = 0;
        for (ChatMessage chat : chatHistory) {
            if ("system".equals(chat.getOwner())) {
                chatBuilder.addSystemMessage(chat.getText());
            } else if ("user".equals(chat.getOwner())) {
                chatBuilder.addUserMessage(chat.getText());
            } else if ("assistant".equals(chat.getOwner())) {
                // If chatHistory holds more assistant messages than stored entries, the extra
                // answers are sent without exchanges instead of failing.
                if (assistantTurnIdx < persistedTurnExchanges.size()) {
                    for (Object msg : persistedTurnExchanges.get(assistantTurnIdx)) {
                        if (msg instanceof ChatCompletionAssistantMessageParam assistantMsg) {
                            chatBuilder.addMessage(assistantMsg);
                        } else if (msg instanceof ChatCompletionToolMessageParam toolMsg) {
                            chatBuilder.addMessage(toolMsg);
                        }
                    }
                }
                // The answer text follows its exchanges, in the order the model produced them
                // within that turn.
                chatBuilder.addAssistantMessage(chat.getText());
                assistantTurnIdx++;
            }
        }

        // Inject constraint prompts as additional system messages
        if (context != null) {
            // These come after the whole history and before the current round's exchanges; for
            // history system, user, assistant, user the order is system, user, stored exchanges,
            // assistant, user, then each constraint.
            List<String> constraints = context.getLoadedConstraintPrompts();
            if (constraints != null) {
                constraints.forEach(chatBuilder::addSystemMessage);
            }
        }

        // Inject current-turn tool exchanges not yet in chatHistory
        for (Object msg : toolExchanges) {
            if (msg instanceof ChatCompletionAssistantMessageParam assistantMsg) {
                chatBuilder.addMessage(assistantMsg);
            } else if (msg instanceof ChatCompletionToolMessageParam toolMsg) {
                chatBuilder.addMessage(toolMsg);
            }
        }

        // With no registered tools the request carries neither tools nor a tool choice.
        if (!gptTools.isEmpty()) {
            chatBuilder.tools(buildOpenAITools());
            chatBuilder.toolChoice(ChatCompletionToolChoiceOption.ofAuto(
                    ChatCompletionToolChoiceOption.Auto.AUTO));
        }

        // Keyed by the delta index; a LinkedHashMap keeps first-seen order, so tools run and are
        // sent back in that order. For index 0, argument fragments {"pa and th":"a"} append to
        // {"path":"a"}.
        Map<Long, OpenAIPendingToolCall> pendingTools = new LinkedHashMap<>();
        List<String> fullResponse = new ArrayList<>();
        var usageUpdate = new UsageUpdate();
        usageUpdate.setContextWindow(contextWindow);

        AsyncStreamResponse<ChatCompletionChunk> stream =
                client.chat().completions().createStreaming(chatBuilder.build());

        // Cancelling closes only the stream of the current round; each round replaces this action.
        cancelAction.set(stream::close);

        stream.subscribe(new AsyncStreamResponse.Handler<>() {
            @Override
            public void onNext(ChatCompletionChunk chunk) {
                chunk.usage().ifPresent(usage -> {
                    usageUpdate.setInputTokens(usage.promptTokens());
                    usageUpdate.setOutputTokens(usage.completionTokens());
                    // Integer percentage of the window taken by the prompt: 32000 prompt tokens in
                    // a 128000 window give 3200000 / 128000 = 25; a window of zero reports 0.
                    usageUpdate.setPct(contextWindow > 0 ? usage.promptTokens() * 100L / contextWindow : 0);
                    onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, usageUpdate).toString());
                });
                for (ChatCompletionChunk.Choice choice : chunk.choices()) {
                    choice.delta().content().ifPresent(value -> {
                        onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, value).toString());
                        // Text is forwarded at once and also collected, so it can be stored when
                        // the round ends.
                        fullResponse.add(value);
                    });
                    choice.delta().toolCalls().ifPresent(toolCallDeltas -> {
                        for (var delta : toolCallDeltas) {
                            long idx = delta.index();
                            var call = pendingTools.computeIfAbsent(idx, k -> new OpenAIPendingToolCall());
                            delta.id().ifPresent(id -> call.id = id);
                            delta.function().ifPresent(fn -> {
                                fn.name().ifPresent(name -> call.name = name);
                                fn.arguments().ifPresent(call.arguments::append);
                            });
                        }
                    });
                }
            }

            @Override
            public void onComplete(Optional<Throwable> error) {
                // On a stream error onDone is not run and nothing is stored, so chatHistory ends
                // with the user message alone.
                if (error.isPresent()) {
                    onError.accept(error.get());
                    return;
                }

                String responseText = String.join("", fullResponse);

                // If any tool was requested, the streamed text of this round is not stored in
                // chatHistory, though it was already sent to onChunk, unless the round asked
                // questions.
                if (!pendingTools.isEmpty()) {
                    // Build assistant tool-calls message and execute all tools
                    List<ChatCompletionMessageToolCall> toolCalls = new ArrayList<>();
                    for (OpenAIPendingToolCall call : pendingTools.values()) {
                        toolCalls.add(ChatCompletionMessageToolCall.ofFunction(
                                ChatCompletionMessageFunctionToolCall.builder()
                                        .id(call.id)
                                        .function(ChatCompletionMessageFunctionToolCall.Function.builder()
                                                .name(call.name)
                                                .arguments(call.arguments.toString())
                                                .build())
                                        .build()));
                    }
                    ChatCompletionAssistantMessageParam assistantMsg =
                            ChatCompletionAssistantMessageParam.builder().toolCalls(toolCalls).build();

                    // A fresh list holds earlier rounds' exchanges, this round's assistant
                    // tool-call message and then one result per executed call, leaving the
                    // caller's list unchanged.
                    List<Object> newExchanges = new ArrayList<>(toolExchanges);
                    newExchanges.add(assistantMsg);

                    // Execute all tools before looping
                    boolean questionToolCalled = false;
                    for (OpenAIPendingToolCall call : pendingTools.values()) {
                        // Once cancelled, the remaining calls get no result message; the turn then
                        // ends below without storing anything unless a question was already asked.
                        if (cancelled.get()) break;
                        String toolName = call.name;
                        String toolInput = call.arguments.isEmpty() ? "{}" : call.arguments.toString();

                        // Parse input and separate the subject field for display. Arguments that
                        // are not valid JSON, e.g. cut off at the token cap, are shown as an empty
                        // object; executeToolCall answers them with an error.
                        JsonObject parsedInput;
                        try {
                            parsedInput = new JsonObject(toolInput);
                        } catch (DecodeException e) {
                            parsedInput = new JsonObject();
                        }
                        // Only the display copy loses the subject: arguments {"subject":"Read
                        // config","path":"a"} show subject "Read config" and input {"path":"a"},
                        // while executeToolCall parses the raw arguments again, so the tool still
                        // receives subject. Without a subject the tool name is shown.
                        String subject = parsedInput.getString("subject", toolName);
                        parsedInput.remove("subject");

                        // Emit tool_call
                        JsonObject toolCallJson = new JsonObject()
                                .put("name", toolName)
                                .put("subject", subject)
                                .put("input", parsedInput);

                        String result;
                        // A repeated ask_questions call emits no TOOL_CALL or TOOL_RESULT chunk,
                        // but it still gets a tool message, so every call id in the assistant
                        // message has a result when the exchanges are replayed.
                        if ("ask_questions".equals(toolName) && questionToolCalled) {
                            result = new JsonObject()
                                    .put("error", "ask_questions may only be called once per response. This duplicate call was ignored.")
                                    .encode();
                        } else {
                            // Frontend tools are marked in the TOOL_CALL chunk and take their
                            // result from awaitFrontendToolResult instead of a registered tool.
                            boolean isFrontend = isFrontendTool(toolName);
                            if (isFrontend) toolCallJson.put("frontend", true);
                            onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_CALL, toolCallJson.encode()).toString());
                            result = isFrontend ? awaitFrontendToolResult() : executeToolCall(call);
                            onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_RESULT, result).toString());
                            if ("ask_questions".equals(toolName)) questionToolCalled = true;
                        }

                        ChatCompletionToolMessageParam resultMsg =
                                ChatCompletionToolMessageParam.builder()
                                        .toolCallId(call.id)
                                        .content(result)
                                        .build();
                        newExchanges.add(resultMsg);
                    }

                    // ask_questions ends the turn and waits for the user. The streamed text and
                    // the exchanges are kept as this turn's answer, so the reply follows the question.
                    if (questionToolCalled) {
                        // The stored text may be empty if the model only called tools in this
                        // round.
                        ChatMessage question = new ChatMessage();
                        question.setOwner("assistant");
                        question.setText(responseText);
                        chatHistory.add(question);
                        persistedTurnExchanges.add(newExchanges);
                        onDone.run();
                        return;
                    }

                    // A cancelled turn drops this round's exchanges and adds no assistant message,
                    // so the history keeps only the user message for the turn.
                    if (cancelled.get()) {
                        onDone.run();
                        return;
                    }

                    // Recurse with all tool exchanges
                    sendWithToolLoop(newExchanges, onChunk, onError, onDone);
                } else {
                    // Final answer
                    ChatMessage assistantAnswer = new ChatMessage();
                    assistantAnswer.setOwner("assistant");
                    assistantAnswer.setText(responseText);
                    // The answer and its exchange entry are added together so the indices stay
                    // aligned. After a tool round and then a text round the entry is [assistant
                    // tool-call message, tool result].
                    chatHistory.add(assistantAnswer);
                    // Keep one entry per assistant answer so indices stay aligned
                    persistedTurnExchanges.add(new ArrayList<>(toolExchanges));
                    onDone.run();
                }
            }
        });
    }

    private static final ObjectMapper SCHEMA_MAPPER = new ObjectMapper();

    /**
     * Each tool's enriched schema is passed through Jackson into a Map so its parts become
     * JsonValues; only type, properties and required are copied. If any schema fails, the
     * RuntimeException propagates out of sendWithToolLoop before the request is made.
     */
    private List<ChatCompletionTool> buildOpenAITools() {
        return gptTools.stream().map(gptTool -> {
            try {
                Map<String, Object> schemaMap = SCHEMA_MAPPER.readValue(
                        gptTool.getEnrichedInputSchema().encode(), new TypeReference<>() {});

                var params = FunctionParameters.builder()
                        .putAdditionalProperty("type", JsonValue.from(schemaMap.get("type")))
                        .putAdditionalProperty("properties", JsonValue.from(schemaMap.get("properties")))
                        .putAdditionalProperty("required", JsonValue.from(schemaMap.get("required")))
                        .build();

                return ChatCompletionTool.ofFunction(ChatCompletionFunctionTool.builder()
                        .function(FunctionDefinition.builder()
                                .name(gptTool.getName())
                                .description(gptTool.getDescription())
                                .parameters(params)
                                .build())
                        .build());
            } catch (Exception e) {
                throw new RuntimeException("Failed to build tool schema for " + gptTool.getName(), e);
            }
        }).toList();
    }

    /**
     * Parses the raw arguments itself; invalid JSON, an unknown tool name or an exception thrown
     * by the tool all become an {"error": ...} string, so the model always receives a tool result.
     * The first tool with a matching name wins.
     */
    private String executeToolCall(OpenAIPendingToolCall call) {
        try {
            String args = call.arguments.length() == 0 ? "{}" : call.arguments.toString();
            JsonObject input = new JsonObject(args);
            return gptTools.stream()
                    .filter(t -> t.getName().equals(call.name))
                    .findFirst()
                    .map(t -> t.execute(input, getProjectId()).encode())
                    .orElse(new JsonObject().put("error", "Unknown tool: " + call.name).encode());
        } catch (Exception e) {
            return new JsonObject().put("error", "Tool execution failed: " + e.getMessage()).encode();
        }
    }

    /**
     * Collects one streamed tool call; id and name come from whichever fragment carries them, and
     * argument pieces are appended in arrival order.
     */
    private static final class OpenAIPendingToolCall {
        String id;
        String name;
        final StringBuilder arguments = new StringBuilder();
    }

    @Override
    protected long fetchContextWindow(String modelId) {
        // The plain OpenAI client makes no request and uses a fixed window.
        if (endpoint == null) {
            return 128000; // OpenAI default
        }

        try (var httpClient = HttpClient.newHttpClient()) {
            // Use Azure OpenAI model info endpoint
            String baseUrl = endpoint.replaceAll("/openai/?$", "");
            String url = baseUrl + "/openai/models/" + modelId + "?api-version=2024-10-21";

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("api-key", apiKey)
                    .GET()
                    .build();

            // Blocking call; only a 200 reply with capabilities.max_input_tokens sets the result,
            // and any other status, missing field or exception falls through to the fixed default.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                JsonObject json = new JsonObject(response.body());
                JsonObject capabilities = json.getJsonObject("capabilities");
                if (capabilities != null) {
                    Integer tokens = capabilities.getInteger("max_input_tokens");
                    if (tokens != null) return tokens;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when the exception was thrown, then
            // falls back to the default.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Fall back to the default below
        }

        return 128000;
    }
}
