package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import llm.ChatCompletionsStub;
import welroren.ai.bo.PromptRoleType.Role;

/**
 * A tool round of a chat completion against the local LLM stand-in: the request body the project
 * builds (OpenAIChatCompletionPrompt, as OpenAiAdapter sends it) and the reply it reads
 * (BaseTransferObject.convertValue into ChatCompletionResponse). The HTTP leg uses the JDK client
 * until the project's UrlConnectionHttpClient compiles; then this should go through OpenAiAdapter.
 */
class LlmChatCompletionTest {

    private static final ToolDefinition INVOICE_TOOL = new ToolDefinition() {
        public String getName() { return "processInvoice"; }
        public String getDescription() { return "Starts an own-receipt workflow"; }
        public List<SessionInfo> getParameters() {
            return List.of(new SessionInfo("invoiceNumber", "number of the invoice", SessionInfo.ValueType.STRING, true));
        }
        public Function<ToolContext, String> getFunction() { return ctx -> "started"; }
    };

    private static PromptResponseMessageTO send(ChatCompletionsStub stub, ChatCompletionPrompt prompt) throws Exception {
        Map<String, Object> body = BaseTransferObject.toMap(new OpenAIChatCompletionPrompt(prompt, List.of(INVOICE_TOOL)), true);
        body.put("model", "test-model");
        HttpResponse<String> reply = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(stub.getBaseUrl() + "/v1/chat/completions"))
                .header("Authorization", "Bearer k1")
                .POST(HttpRequest.BodyPublishers.ofString(JsonWriter.write(body))).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, reply.statusCode(), reply.body());
        ChatCompletionResponse response = BaseTransferObject.convertValue(reply.body(), new ChatCompletionResponse(),
            ChatCompletionResponse.getResponseClass());
        return response.getChoices().get(0).toMessage();
    }

    @Test
    void toolCallRoundEndsWithAnswerOnTheToolResult() throws Exception {
        try (ChatCompletionsStub stub = new ChatCompletionsStub("k1")) {
            List<ChatMessage> messages = new ArrayList<>(List.of(new ChatMessage(Role.USER, "please processInvoice 4711")));
            ChatCompletionPrompt prompt = new ChatCompletionPrompt(1L, messages, 0.5);
            prompt.setToolChoice(ToolChoice.AUTO);

            PromptResponseMessageTO first = send(stub, prompt);
            assertEquals("tool_calls", first.getFinishReason());
            assertEquals("processInvoice", first.getToolCalls().get(0).getName());
            Map<String, Object> sent = stub.getRequests().get(0);
            assertEquals("auto", sent.get("tool_choice"));
            assertEquals(List.of("invoiceNumber"),
                ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) ((List<?>) sent.get("tools")).get(0)).get("function")).get("parameters")).get("required"));

            messages.add(new ChatMessage(first.getToolCalls()));
            messages.add(new ToolMessage(first.getToolCalls().get(0).getId(), "processInvoice", "workflow 9 started"));
            prompt.setMessages(messages);
            PromptResponseMessageTO second = send(stub, prompt);
            assertEquals("stop", second.getFinishReason());
            assertNull(second.getToolCalls());
            assertEquals("Result of the tool call " + first.getToolCalls().get(0).getId() + ": workflow 9 started", second.getContent());
            List<?> sentMessages = (List<?>) stub.getRequests().get(1).get("messages");
            assertEquals(first.getToolCalls().get(0).getId(), ((Map<?, ?>) sentMessages.get(2)).get("tool_call_id"));
            assertEquals("processInvoice", ((Map<?, ?>) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) sentMessages.get(1)).get("tool_calls")).get(0)).get("function")).get("name"));
        }
    }
}
