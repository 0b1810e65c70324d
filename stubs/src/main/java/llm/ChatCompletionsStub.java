/*
 * Stand-in for the outside LLM server (an OpenAI-style chat completions API) that OpenAiAdapter
 * talks to. It listens on a loopback port (the LLM provider's base URL points at it) and answers
 * POST /v1/chat/completions from the request itself:
 *  - a last message of role "tool" gives a final answer (finish_reason "stop") that reports the
 *    tool's result;
 *  - a last user message naming one of the offered tools (tools given, tool_choice not "none")
 *    gives a tool call of that tool (finish_reason "tool_calls", arguments "{}");
 *  - any other request gives a final answer that echoes the last user message.
 * Token counts are the word counts of the request's messages and of the answer. A bearer key, if
 * given, is checked. Every accepted request body is kept for inspection.
 */
package llm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import welroren.secsignerext.JsonParseException;
import welroren.secsignerext.JsonParser;
import welroren.secsignerext.JsonWriter;

public class ChatCompletionsStub implements AutoCloseable {

	private final HttpServer server;
	private final String apiKey;
	private final List<Map<String, Object>> requests = Collections.synchronizedList(new ArrayList<>());
	private int callCounter;

	/**
	 * Starts the stand-in on a free loopback port.
	 *
	 * @param apiKey the bearer key a request must carry, or null to accept requests without one
	 */
	public ChatCompletionsStub(String apiKey) throws IOException {
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/v1/chat/completions", this::handle);
		server.start();
	}

	/** The base URL to configure as the LLM provider's address, e.g. http://127.0.0.1:41234 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The parsed bodies of all accepted requests, oldest first. */
	public List<Map<String, Object>> getRequests() {
		return new ArrayList<>(requests);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, error("Method " + exchange.getRequestMethod() + " not allowed"));
				return;
			}
			if (apiKey != null && !("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, error("Incorrect API key provided"));
				return;
			}
			Map<String, Object> request;
			try (InputStream in = exchange.getRequestBody()) {
				request = JsonParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).toMap();
			} catch (JsonParseException e) {
				send(exchange, 400, error("Request body is not valid JSON: " + e.getMessage()));
				return;
			}
			Object messages = request.get("messages");
			if (!(messages instanceof List) || ((List<?>) messages).isEmpty() || request.get("model") == null) {
				send(exchange, 400, error("model and a non-empty messages list are required"));
				return;
			}
			requests.add(request);
			send(exchange, 200, answer(request, castList(messages)));
		} finally {
			exchange.close();
		}
	}

	private Map<String, Object> answer(Map<String, Object> request, List<Map<String, Object>> messages) {
		Map<String, Object> last = messages.get(messages.size() - 1);
		String lastRole = String.valueOf(last.get("role"));
		String lastText = last.get("content") == null ? "" : String.valueOf(last.get("content"));

		Map<String, Object> message = new LinkedHashMap<>();
		message.put("role", "assistant");
		String finishReason = "stop";
		String calledTool = "user".equals(lastRole) && !"none".equals(request.get("tool_choice"))
			? findNamedTool(request.get("tools"), lastText) : null;
		if ("tool".equals(lastRole)) {
			message.put("content", "Result of the tool call " + last.get("tool_call_id") + ": " + lastText);
		} else if (calledTool != null) {
			Map<String, Object> function = new LinkedHashMap<>();
			function.put("name", calledTool);
			function.put("arguments", "{}");
			Map<String, Object> call = new LinkedHashMap<>();
			synchronized (this) {
				call.put("id", "call_" + (++callCounter));
			}
			call.put("type", "function");
			call.put("function", function);
			message.put("content", null);
			message.put("tool_calls", List.of(call));
			finishReason = "tool_calls";
		} else {
			message.put("content", "Echo: " + lastUserText(messages));
		}

		Map<String, Object> choice = new LinkedHashMap<>();
		choice.put("index", 0L);
		choice.put("message", message);
		choice.put("finish_reason", finishReason);
		long promptTokens = 0;
		for (Map<String, Object> m : messages) {
			promptTokens += words(m.get("content"));
		}
		Map<String, Object> usage = new LinkedHashMap<>();
		usage.put("prompt_tokens", promptTokens);
		usage.put("completion_tokens", words(message.get("content")));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("id", "chatcmpl-" + requests.size());
		reply.put("object", "chat.completion");
		reply.put("created", System.currentTimeMillis() / 1000L);
		reply.put("model", request.get("model"));
		reply.put("choices", List.of(choice));
		reply.put("usage", usage);
		return reply;
	}

	/** The name of the first offered function whose name appears in the text, or null. */
	private static String findNamedTool(Object tools, String text) {
		if (!(tools instanceof List)) {
			return null;
		}
		for (Map<String, Object> tool : castList(tools)) {
			Object function = tool.get("function");
			Object name = function instanceof Map ? ((Map<?, ?>) function).get("name") : null;
			if (name != null && text.contains(name.toString())) {
				return name.toString();
			}
		}
		return null;
	}

	private static String lastUserText(List<Map<String, Object>> messages) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			if ("user".equals(messages.get(i).get("role")) && messages.get(i).get("content") != null) {
				return String.valueOf(messages.get(i).get("content"));
			}
		}
		return "";
	}

	private static long words(Object text) {
		String s = text == null ? "" : text.toString().trim();
		return s.isEmpty() ? 0 : s.split("\\s+").length;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> castList(Object list) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Object o : (List<Object>) list) {
			if (o instanceof Map) {
				result.add((Map<String, Object>) o);
			}
		}
		return result;
	}

	private static Map<String, Object> error(String text) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("message", text);
		error.put("type", "invalid_request_error");
		return Map.of("error", error);
	}

	private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
		byte[] data = JsonWriter.write(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
