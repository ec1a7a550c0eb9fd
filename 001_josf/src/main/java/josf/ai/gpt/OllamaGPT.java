/*
 * Talks to an Ollama server's streaming /api/chat endpoint and runs a tool-calling loop on top of
 * the shared chatHistory. ask appends the user message, and sendWithToolLoop rebuilds the whole
 * request each round from history, saved per-turn tool exchanges, constraint prompts and the
 * current turn's exchanges. It streams each response line to onChunk as typed ResponseChunks. When
 * the model requests tools, it runs them and sends a new request with the grown exchange list.
 * persistedTurnExchanges is kept index-aligned with the assistant messages in chatHistory, and
 * fetchContextWindow supplies the window used for usage percentages.
 */
package josf.ai.gpt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.ai.gpt.models.UsageUpdate;
import josf.storage.workspace.OllamaGPTSettings;
import josf.util.ObjectMapper;

public class OllamaGPT extends GPT {

	private HttpClient client;
	private String endpoint;
	private String modelName;

	/** Tool call and tool result messages exchanged during each completed assistant turn. */
	private final List<List<JsonNode>> persistedTurnExchanges = new ArrayList<>();

	public OllamaGPT(OllamaGPTSettings settings) {
		this.endpoint = settings.getConnectionString();
		this.modelName = settings.getModelName();
		this.client = HttpClient.newBuilder().build();
		// The context window lookup for this model is started off the constructor's thread.
		CompletableFuture.runAsync(() -> getContextWindow(this.modelName));
	}

	@Override
	public void ask(ChatMessage message, Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
		// Only the text of the given message is copied, into a new message owned by "user".
		ChatMessage userMessage = new ChatMessage();
		userMessage.setOwner("user");
		userMessage.setText(message.getText());
		chatHistory.add(userMessage);
		sendWithToolLoop(new ArrayList<>(), onChunk, onError, onDone);
	}

	/** A restored answer gets an empty entry, so every answer keeps the entry of its own turn. */
	@Override
	public void restoreHistory(HistoryEntry entry) {
		super.restoreHistory(entry);
		if ("assistant".equals(entry.getRole())) {
			persistedTurnExchanges.add(new ArrayList<>());
		}
	}

	private void sendWithToolLoop(
		List<JsonNode> toolExchanges,
		Consumer<String> onChunk,
		Consumer<Throwable> onError,
		Runnable onDone
	) {
		// Only the first request of a turn, which is the one with no exchanges yet, clears
		// cancelled. Recursive rounds carry exchanges, so a cancel made during tool execution
		// stays in effect.
		if (toolExchanges.isEmpty()) cancelled.set(false);

		ObjectNode root = ObjectMapper.getMapper().createObjectNode();
		root.put("model", this.modelName);
		root.put("stream", true);
		root.putObject("options").put("temperature", 0.0);
		ArrayNode messages = root.putArray("messages");

		int assistantTurnIdx = 0;
		for (ChatMessage chat : chatHistory) {
			// Any owner other than assistant or system is sent as user.
			String role = switch (chat.getOwner()) {
				case "assistant" -> "assistant";
				case "system"    -> "system";
				default          -> "user";
			};
			if ("assistant".equals(role)) {
				// The n-th assistant message gets the n-th saved exchange list placed right before
				// it. If the list is shorter, the message goes out without exchanges.
				if (assistantTurnIdx < persistedTurnExchanges.size()) {
					for (JsonNode exchange : persistedTurnExchanges.get(assistantTurnIdx)) {
						messages.add(exchange);
					}
				}
				assistantTurnIdx++;
			}
			ObjectNode msg = ObjectMapper.getMapper().createObjectNode();
			msg.put("role", role);
			msg.put("content", chat.getText() != null ? chat.getText() : "");
			messages.add(msg);
		}

		// Constraint prompts are sent as system messages after the history and before this turn's
		// exchanges, on every request.
		if (context != null) {
			List<String> constraints = context.getLoadedConstraintPrompts();
			if (constraints != null) constraints.forEach(c -> {
				ObjectNode systemMsg = ObjectMapper.getMapper().createObjectNode();
				systemMsg.put("role", "system");
				systemMsg.put("content", c);
				messages.add(systemMsg);
			});
		}

		// This turn's tool calls and results go last, directly after the prompts, so the model
		// sees its own pending work.
		toolExchanges.forEach(messages::add);

		if (!gptTools.isEmpty()) {
			ArrayNode tools = root.putArray("tools");
			gptTools.forEach(gptTool -> {
				ObjectNode toolNode = tools.addObject();
				toolNode.put("type", "function");
				ObjectNode function = toolNode.putObject("function");
				function.put("name", gptTool.getName());
				function.put("description", gptTool.getDescription());
				// The Vert.x schema is re-parsed into Jackson. If that fails, a bare object schema
				// is used and the tool is still offered.
				try {
					function.set("parameters", ObjectMapper.getMapper().readTree(gptTool.getEnrichedInputSchema().encode()));
				} catch (Exception e) {
					function.putObject("parameters").put("type", "object");
				}
			});
		}

		long contextWindow = getContextWindow(this.modelName);
		UsageUpdate usageUpdate = new UsageUpdate();
		usageUpdate.setContextWindow(contextWindow);

		HttpRequest request = HttpRequest.newBuilder()
			.uri(URI.create(endpoint + "/api/chat"))
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(root.toString()))
			.build();

		// A fresh client per request lets cancelAction abort just this request's connection, at
		// once: close() would wait for the exchange to end. It is shut down once answered.
		HttpClient requestClient = HttpClient.newBuilder().build();
		this.cancelAction.set(requestClient::shutdownNow);

		requestClient.sendAsync(request, HttpResponse.BodyHandlers.ofLines())
			.thenAccept(resp -> {
				StringBuilder thinking  = new StringBuilder();
				StringBuilder content   = new StringBuilder();
				// Keep tool calls as JsonNodes so they can be re-inserted verbatim into the
				// next request's conversation.
				List<JsonNode> collectedToolCalls = new ArrayList<>();

				// ofLines yields one JSON object per line as the server streams them.
				resp.body().forEach(line -> {
					if (line.isBlank()) return;
					try {
						JsonNode json = ObjectMapper.getMapper().readTree(line);

						var error = json.get("error");
						if (error != null && !error.isNull()) {
							// Only this line is skipped, so later lines keep being processed after
							// an error is reported.
							onError.accept(new Exception(error.asText()));
							return;
						}

						var messageNode = json.get("message");
						if (messageNode != null && !messageNode.isNull()) {
							var thinkingNode = messageNode.get("thinking");
							if (thinkingNode != null && !thinkingNode.asText().isEmpty()) {
								String chunk = thinkingNode.asText();
								thinking.append(chunk);
								onChunk.accept(new ResponseChunk(ResponseChunkType.REASONING, chunk).toString());
							}

							var contentNode = messageNode.get("content");
							if (contentNode != null && !contentNode.asText().isEmpty()) {
								String chunk = contentNode.asText();
								content.append(chunk);
								onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, chunk).toString());
							}

							var toolCallsNode = messageNode.get("tool_calls");
							if (toolCallsNode != null && toolCallsNode.isArray()) {
								// Tool calls may arrive across several lines and are gathered
								// until the stream ends.
								toolCallsNode.forEach(callNode -> collectedToolCalls.add(callNode));
							}
						}

						// Ollama signals end-of-stream with done=true; usage tokens are on that message.
						if (json.path("done").asBoolean(false)) {
							var promptEval = json.get("prompt_eval_count");
							var evalCount  = json.get("eval_count");
							if (promptEval != null) {
								long inputTokens = promptEval.asLong(0L);
								usageUpdate.setInputTokens(inputTokens);
								// Integer percentage. For example, 5000 input tokens in a 200000
								// window gives 5000*100/200000 = 2. A window of 0 reports 0 and
								// avoids dividing by zero.
								usageUpdate.setPct(contextWindow > 0 ? inputTokens * 100 / contextWindow : 0L);
							}
							if (evalCount != null) {
								usageUpdate.setOutputTokens(evalCount.asLong(0L));
							}
							onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, usageUpdate).toString());
						}
					} catch (Exception e) {
						// A bad line is reported, and the stream goes on with the next one.
						onError.accept(e);
					}
				});

				if (!collectedToolCalls.isEmpty()) {
					// The assistant message is rebuilt with its thinking, content and raw tool
					// calls so the next request replays exactly what the model produced.
					ObjectNode assistantMsg = ObjectMapper.getMapper().createObjectNode();
					assistantMsg.put("role", "assistant");
					assistantMsg.put("thinking", thinking.toString());
					assistantMsg.put("content", content.toString());
					ArrayNode toolCallsArray = assistantMsg.putArray("tool_calls");
					collectedToolCalls.forEach(toolCallsArray::add);

					// The list is copied so the caller's list stays unchanged. It grows by this
					// assistant message and then one tool message per executed call.
					List<JsonNode> newExchanges = new ArrayList<>(toolExchanges);
					newExchanges.add(assistantMsg);

					// Second and later ask_questions calls in the same response get an error
					// result, with no TOOL_CALL or TOOL_RESULT chunk sent.
					boolean[] questionToolCalled = { false };

					for (JsonNode tc : collectedToolCalls) {
						// On cancel, the remaining calls are skipped, and the turn later ends with
						// nothing added to chatHistory.
						if (cancelled.get()) break;

						String toolName = tc.path("function").path("name").asText();
						JsonNode args   = tc.path("function").path("arguments");

						// subject is taken out for display, defaults to the tool name, and is left
						// out of the shown input. Local execution still receives the original
						// args.
						JsonObject parsedInput = new JsonObject(args.toString());
						String subject = parsedInput.getString("subject", toolName);
						parsedInput.remove("subject");

						JsonObject toolCallJson = new JsonObject()
							.put("name", toolName)
							.put("subject", subject)
							.put("input", parsedInput);

						String result;
						if ("ask_questions".equals(toolName) && questionToolCalled[0]) {
							result = new JsonObject()
								.put("error", "ask_questions may only be called once per response. This duplicate call was ignored.")
								.encode();
						} else {
							boolean isFrontend = isFrontendTool(toolName);
							if (isFrontend) toolCallJson.put("frontend", true);

							onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_CALL, toolCallJson.encode()).toString());

							if (isFrontend) {
								result = awaitFrontendToolResult();
							} else {
								result = executeOllamaToolCall(toolName, args);
							}

							onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_RESULT, result).toString());
							if ("ask_questions".equals(toolName)) questionToolCalled[0] = true;
						}

						// Every call, including a rejected duplicate, gets a tool message so each
						// requested call has a reply.
						ObjectNode toolResult = ObjectMapper.getMapper().createObjectNode();
						toolResult.put("role", "tool");
						toolResult.put("tool_name", toolName);
						toolResult.put("content", result);
						newExchanges.add(toolResult);
					}

					// After ask_questions the turn ends without another request. Its exchanges are
					// kept with an empty answer (the text is in them), so the reply follows the question.
					if (questionToolCalled[0]) {
						ChatMessage question = new ChatMessage();
						question.setOwner("assistant");
						question.setText("");
						chatHistory.add(question);
						persistedTurnExchanges.add(newExchanges);
						onDone.run();
						return;
					}
					if (cancelled.get()) { onDone.run(); return; }

					// Rounds repeat until a response has no tool calls, ask_questions runs, or the
					// turn is cancelled.
					sendWithToolLoop(newExchanges, onChunk, onError, onDone);
				} else {
					ChatMessage assistantMessage = new ChatMessage();
					assistantMessage.setOwner("assistant");
					// Only the content is stored. The thinking text is not kept in history.
					assistantMessage.setText(content.toString());
					chatHistory.add(assistantMessage);
					// One entry per assistant turn (possibly empty) keeps indices aligned with chatHistory.
					persistedTurnExchanges.add(new ArrayList<>(toolExchanges));
					onDone.run();
				}
			})
			.exceptionally(err -> { onError.accept(err); return null; })
			.whenComplete((ignored, err) -> requestClient.shutdown());
	}

	/**
	 * The first tool with a matching name is run. An unknown name or any exception becomes an
	 * error JSON string, so the model always gets a tool result.
	 */
	private String executeOllamaToolCall(String toolName, JsonNode args) {
		try {
			JsonObject input = new JsonObject(ObjectMapper.getMapper().writeValueAsString(args));
			return gptTools.stream()
				.filter(t -> t.getName().equals(toolName))
				.findFirst()
				.map(t -> t.execute(input, getProjectId()).encode())
				.orElse(new JsonObject().put("error", "Unknown tool: " + toolName).encode());
		} catch (Exception e) {
			return new JsonObject().put("error", "Tool execution failed: " + e.getMessage()).encode();
		}
	}

	/**
	 * Blocking: queries the model's context length via /api/show, falling back to
	 * 200000 when it is unavailable.
	 */
	@Override
	protected long fetchContextWindow(String name) {
		try {
			ObjectNode showBody = ObjectMapper.getMapper().createObjectNode();
			showBody.put("model", name);

			HttpRequest showRequest = HttpRequest.newBuilder()
				.uri(URI.create(this.endpoint + "/api/show"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(showBody.toString()))
				.build();

			HttpResponse<String> response = client.send(showRequest, HttpResponse.BodyHandlers.ofString());
			JsonNode json = ObjectMapper.getMapper().readTree(response.body());

			// Only this exact key is read. A model whose info lacks it gets the 200000 fallback.
			var contextLength = json.at("/model_info/llama.context_length");
			if (contextLength == null || contextLength.isMissingNode()) return 200_000;
			return contextLength.asLong();
		} catch (InterruptedException e) {
			// The interrupt flag is restored before falling back.
			Thread.currentThread().interrupt();
			return 200_000;
		} catch (Exception e) {
			return 200_000;
		}
	}
}
