/*
 * Serves two HTTP routes for AI features: one turns a scan of the current web page into generated
 * test steps, the other upgrades a request to a WebSocket for a chat session with a language
 * model. The form route looks up the test context by id in the shared context map, runs the form
 * filler over it and returns the steps with the page title as pretty JSON. The chat route keeps
 * one model client and one cancel flag per socket. An update-context message creates and starts
 * that client, and later prompt, history, tool-result and cancel messages go to it. All failures
 * reach the client as ERROR chunks instead of closing the socket.
 */
package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import josf.ai.FormFiller.FormFiller;
import josf.ai.FormFiller.FormFillerConfiguration;
import josf.ai.FormFiller.FormFillerResult;
import josf.ai.gpt.ClaudeGPT;
import josf.ai.gpt.GPTInterface;
import josf.ai.gpt.OllamaGPT;
import josf.ai.gpt.OpenAIGPT;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.model.testStep.TestStep;
import josf.storage.workspace.AISettingsInterface;
import josf.storage.workspace.AzureClaudeGPTSettings;
import josf.storage.workspace.AzureOpenAIGPTSettings;
import josf.storage.workspace.ClaudeGPTSettings;
import josf.storage.workspace.OllamaGPTSettings;
import josf.storage.workspace.OpenAIGPTSettings;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import webApp.Starter;

public class AIRoutes {
    public static final Logger LOG = Logger.getLogger(AIRoutes.class);


    /**
     * Returns 201 with a FormFillerResult. The request body must decode to a
     * FormFillerConfiguration whose contextId names a live entry in Starter.contextMap, since the
     * same context feeds both the scan and the title lookup.
     */
    public static void formFiller(RoutingContext routingContext) {
        FormFillerConfiguration config = routingContext.body().asPojo(FormFillerConfiguration.class);
        String contextId = config.getContextId();
        TestContext context = Starter.contextMap.get(contextId);
        int statusCode = 201;
        // The builder chain runs in order: init binds the context, scan reads the page using the
        // configuration, and build turns the scan into TestStep objects.
        List<TestStep> steps = FormFiller.init(context)
                .scan(config)
                .build();
        // a simple object containing the steps and the title
        FormFillerResult result = new FormFillerResult();
        result.setSteps(steps);
        result.setTitle(getTitle(context));
        routingContext.response()
                .setStatusCode(statusCode)
                .end(Json.encodePrettily(result));
    }

    /**
     * Only the success branch of the upgrade is handled, so a failed upgrade sends nothing. The
     * projectId is read from the request once and used for every update-context message on this
     * socket.
     */
    public static void initGPT(RoutingContext routingContext) {
        String projectId = routingContext.request().getParam("projectId");
        routingContext.request().toWebSocket(ar -> {
            if (ar.succeeded()) {
               LOG.info("GPT WebSocket opened");
                ServerWebSocket socket = ar.result();
                // Both holders are created once per socket and shared by the close handler and
                // every message handler, so state never crosses sockets.
                AtomicReference<GPTInterface> gptInstance = new AtomicReference<>(null);
                AtomicBoolean cancelled = new AtomicBoolean(false);
                // Closing sets the flag before cancelling, so chunks the client still emits while
                // stopping are dropped instead of being written to a closed socket.
                socket.closeHandler(closed -> {
                    LOG.info("GPT WebSocket closed — cancelling active LLM session (gpt active: "
                            + (gptInstance.get() != null) + ")");
                    cancelled.set(true);
                    GPTInterface gpt = gptInstance.get();
                    if (gpt != null) gpt.cancel();
                });
                socket.textMessageHandler(incoming -> {
                    try {
                        // Each frame is a JSON envelope whose message field picks the branch and
                        // whose data field holds the branch's own JSON payload as a string.
                        WebSocketMessage message = Json.decodeValue(incoming, WebSocketMessage.class);

                        // Each update-context builds a fresh client and replaces any earlier one,
                        // so a new context or settings id takes effect for all later prompts.
                        if ("update-context".equals(message.message)) {
                            ChatContext context = Json.decodeValue(message.data, ChatContext.class);
                            LOG.info("GPT update-context received, task=" + context.getTask()
                                    + " settingsId=" + context.getAiSettingsId());
                            try {
                                GPTInterface gpt = getSettings(projectId, context);
                                // The instance is stored before start() runs, so it stays
                                // reachable by cancel and close even if start() throws.
                                gptInstance.set(gpt);
                                long t0 = System.currentTimeMillis();
                                gpt.start(context);
                                LOG.info("GPT start() completed in " + (System.currentTimeMillis() - t0) + "ms");
                            } catch (IllegalArgumentException e) {
                                socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR, e.getMessage()).toString());
                            } catch (Exception e) {
                                LOG.error("GPT update-context: unexpected error during start()", e);
                                socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR,
                                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).toString());
                            }

                        } else if ("restore-history".equals(message.message)) {
                            LOG.info("GPT restore-history received");
                            GPTInterface gpt = gptInstance.get();
                            // History can only be restored after an update-context has created a
                            // client.
                            if (gpt == null) {
                                socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR, "No LLM platform configured.").toString());
                                return;
                            }
                            try {
                                HistoryEntry entry = ObjectMapper.getMapper().readValue(message.data, HistoryEntry.class);
                                gpt.restoreHistory(entry);
                            } catch (JsonProcessingException e) {
                                LOG.error(e);
                            }
                        } else if ("user-prompt".equals(message.message)) {
                            LOG.info("GPT user-prompt received, gpt active: " + (gptInstance.get() != null));
                            GPTInterface gpt = gptInstance.get();
                            if (gpt != null) {
                                try {
                                    // The flag is cleared for each new prompt, so an earlier
                                    // cancel does not silence this answer.
                                    cancelled.set(false);
                                    ChatMessage chatMessage = ObjectMapper.getMapper().readValue(message.data, ChatMessage.class);
                                    // The three callbacks handle streamed chunks, an error and
                                    // completion. Each one checks the flag first, so after a
                                    // cancel or close no chunk, ERROR or DONE reaches the socket.
                                    gpt.ask(chatMessage, chunk -> {
                                        if (!cancelled.get()) socket.writeTextMessage(chunk);
                                    }, err -> {
                                        if (!cancelled.get()) socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR, err != null ? err.getMessage() : "Unknown error").toString());
                                    }, () -> {
                                        // A DONE chunk with empty text tells the client the answer
                                        // is complete.
                                        if (!cancelled.get()) socket.writeTextMessage(new ResponseChunk(ResponseChunkType.DONE, "").toString());
                                    });
                                } catch (Exception e) {
                                    LOG.error(e);
                                    socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).toString());
                                }
                            } else {
                                socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR, "No LLM platform configured.").toString());
                            }
                        } else if ("tool-result".equals(message.message)) {
                            GPTInterface gpt = gptInstance.get();
                            // Tool results that arrive before any client exists are dropped
                            // without a reply.
                            if (gpt != null) {
                                gpt.submitFrontendToolResult(message.data);
                            }
                        } else if ("cancel".equals(message.message)) {
                            // The flag is set first, as on close: closing the stream may complete the
                            // answer at once, and nothing of it may reach the socket.
                            cancelled.set(true);
                            GPTInterface gpt = gptInstance.get();
                            if (gpt != null) gpt.cancel();
                        }
                    } catch (Exception e) {
                        LOG.error("Unhandled error in WebSocket message handler", e);
                        socket.writeTextMessage(new ResponseChunk(ResponseChunkType.ERROR,
                            e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).toString());
                    }
                });
            }
        });
    }

    /**
     * Loads the project's AI settings by id and replaces buffer and secret references in it with
     * values from the test context. It then picks a client class from the platform string, two
     * platform strings for each of the first two client classes and one for the last.
     */
    private static GPTInterface getSettings(String projectId, ChatContext context) {
        AISettingsInterface settings = Starter.getWorkspace().getProject(projectId).getAiSettingsById(context.getAiSettingsId());
        // First, we now need to deal with the buffers and secrets
        // First translate the settings object to string, then we can translate the secrets and buffers, then we have to translate back into an object.
        try {
            // The settings are serialized to a string, passed through the buffer translation with
            // the test context, and read back as an object. The casts below rely on the read-back
            // object being the concrete settings class that matches its platform.
            settings = ObjectMapper.getMapper().readValue(ActionRoutes.translateBuffers(
                    ObjectMapper.getMapper().writeValueAsString(settings),
                    Starter.contextMap.get(context.getTestContextId())), AISettingsInterface.class);
        } catch (JsonProcessingException e) {
            // On a parse failure the untranslated settings object is kept and used as it is.
            LOG.warn("Failed to process and/or translate the secrets and buffers", e);
        }
        // A null here becomes an IllegalArgumentException, which the update-context branch turns
        // into an ERROR chunk.
        if(settings == null) {
            // nothing configured, fail
            throw new IllegalArgumentException("No LLM platform configured.");
        }
        switch (settings.getPlatform()) {
            case "azure_claude": return new ClaudeGPT((AzureClaudeGPTSettings) settings);
            case "claude":       return new ClaudeGPT((ClaudeGPTSettings) settings);
            case "azure_openai": return new OpenAIGPT((AzureOpenAIGPTSettings) settings);
            case "openai":       return new OpenAIGPT((OpenAIGPTSettings) settings);
            case "local_ollama": return new OllamaGPT((OllamaGPTSettings) settings);
            default:             throw new IllegalArgumentException("Unknown LLM platform configured: " + settings.getPlatform());
        }
    }

    /**
     * Any exception while reading the browser title, such as a context with no web driver, leaves
     * the title as "Generated form".
     */
    private static String getTitle(TestContext context) {
        String title = "Generated form";
        try {
            title = context.getWebAUT().getWebDriver().getTitle();
        } catch (Exception e) {
            // keep the default title
        }
        return title;
    }


}
