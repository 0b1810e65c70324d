/*
 * Runs one tool round through OpenAiAdapter against ChatCompletionsStub. The first request offers
 * the invoice tool and gets back a tool call. The assistant's tool-call message and a tool result
 * are then appended to the same message list and sent again, which gets a final answer. After each
 * send the test also reads the JSON body the stub recorded, checking what the adapter actually
 * sent.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import llm.ChatCompletionsStub;
import welroren.ai.bo.PromptRoleType.Role;

/**
 * A tool round of a chat completion against the local LLM stand-in, sent and read by OpenAiAdapter.
 */
class LlmChatCompletionTest {

    /**
     * The only tool offered, with a single parameter flagged required, so the first request's
     * schema must list just that name under required.
     */
    private static final ToolDefinition INVOICE_TOOL = new ToolDefinition() {
        public String getName() { return "processInvoice"; }
        public String getDescription() { return "Starts an own-receipt workflow"; }
        public List<SessionInfo> getParameters() {
            return List.of(new SessionInfo("invoiceNumber", "number of the invoice", SessionInfo.ValueType.STRING, true));
        }
        // Never run here, because the test writes the tool result itself.
        public Function<ToolContext, String> getFunction() { return ctx -> "started"; }
    };

    /**
     * Builds a new adapter for every send, with the same token the stub was created with, and
     * keeps only the first message of the response.
     */
    private static PromptResponseMessageTO send(ChatCompletionsStub stub, ChatCompletionPrompt prompt) throws Exception {
        LlmConfig config = new LlmConfig();
        config.setBaseUrl(stub.getBaseUrl());
        config.setApiToken("k1");
        config.setModel("test-model");
        config.setTimeout(10000);
        return new OpenAiAdapter(config).create(1L, prompt, List.of(INVOICE_TOOL)).getMessages().get(0);
    }

    @Test
    void toolCallRoundEndsWithAnswerOnTheToolResult() throws Exception {
        try (ChatCompletionsStub stub = new ChatCompletionsStub("k1")) {
            // Mutable so the second round can append to it, since a List.of list would throw on
            // add.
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

            // Appended in this order so the tool-call message sits at index 1 and the tool result
            // at index 2 of the second request, which is where the last two assertions look.
            messages.add(new ChatMessage(first.getToolCalls()));
            messages.add(new ToolMessage(first.getToolCalls().get(0).getId(), "processInvoice", "workflow 9 started"));
            prompt.setMessages(messages);
            PromptResponseMessageTO second = send(stub, prompt);
            assertEquals("stop", second.getFinishReason());
            assertNull(second.getToolCalls());
            // The stub's answer quotes the tool call id and the tool content, which shows the tool
            // message reached it.
            assertEquals("Result of the tool call " + first.getToolCalls().get(0).getId() + ": workflow 9 started", second.getContent());
            List<?> sentMessages = (List<?>) stub.getRequests().get(1).get("messages");
            assertEquals(first.getToolCalls().get(0).getId(), ((Map<?, ?>) sentMessages.get(2)).get("tool_call_id"));
            assertEquals("processInvoice", ((Map<?, ?>) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) sentMessages.get(1)).get("tool_calls")).get(0)).get("function")).get("name"));
        }
    }
}
