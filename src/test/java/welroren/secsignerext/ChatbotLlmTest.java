/*
 * Drives a portal chat with a chatbot whose LLM provider points at a ChatCompletionsStub server.
 * Services come from ServiceLocator with the test connection registered, and the chatbot answers
 * asynchronously, so answerAfter polls the chat until the answer appears. The first test checks a
 * plain echo answer and a tool call that starts a signature workflow with the attached document.
 * The second checks that deleting another org's provider id leaves that org's prompt and provider
 * in place, and the third checks a null temperature on conversion. The locator is reset around
 * each test that uses it and before the schema is dropped.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import llm.ChatCompletionsStub;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.portal.bo.Message;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portal chat with a chatbot whose LLM provider is the local stand-in (ChatCompletionsStub):
 * a question addressed to the chatbot is answered through ChatbotService, LlmProviderThreadManager,
 * LlmService and OpenAiAdapter and stored as the chatbot's chat message; a message naming the
 * signature workflow tool makes the LLM call it, and the tool starts a portfolio with the attached
 * document. In a schema of its own.
 */
class ChatbotLlmTest {

    /**
     * Chat id used for every message created and polled in this class.
     */
    private static final long CHAT = 77L;
    /**
     * User id of the message author and the chatbot creator.
     */
    private static final long USER = 41L;

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_chatbot_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    /** Waits for the chatbot's answer to the message: the next chat message it sent. */
    private static String answerAfter(Long messageId, Long chatbotId) throws Exception {
        // Up to 100 rounds 100 ms apart, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            // A fresh connection each round, released before the pause.
            Connection c = context.acquireConnection();
            try {
                for (Message m : new MessageDao(context, null).findChatMessagesSorted(CHAT, true, c)) {
                    // Message ids rise, so an id above the question's together with the chatbot as
                    // sender identifies its answer.
                    if (m.getId() > messageId && chatbotId.equals(m.getSenderChatbot())) {
                        return new String(m.getMessageBody(), StandardCharsets.UTF_8);
                    }
                }
            } finally {
                context.release(c);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no answer of the chatbot to message " + messageId);
    }

    @Test
    void questionIsAnsweredAndToolCallStartsWorkflow() throws Exception {
        Connection conn = context.acquireConnection();
        try (ChatCompletionsStub stub = new ChatCompletionsStub(null)) {
            ServiceLocator locator = ServiceLocator.getInstance();
            locator.reset();
            // Services taken from the locator use this connection, so their work shares the test's
            // transaction.
            locator.register(Connection.class, conn);
            SecSignID user = new SecSignID();
            user.setUserName("erika");
            user.setOrgId(1L);
            user.setUserIdId(USER);
            user.setIsTestAccount(false);
            user.setFreezeCount(0);
            user.setPassIconIndex(0);
            user.setCancelCount(0);
            user.setPriorityCode("2");
            // Stores the user who writes the messages and creates the chatbot.
            DaoFactory.getDao(PasswordService.class).insert(user, conn);

            LlmConfig provider = new LlmConfig();
            provider.setModel("test-model");
            provider.setBaseUrl(stub.getBaseUrl());
            provider.setTimeout(10000);
            provider.setModelType(1);
            provider.setConsecToolCalls(2);
            LlmProviderService providers = locator.getService(LlmProviderService.class);
            providers.createLlmProvider(1L, List.of(provider));
            ChatbotTo bot = new ChatbotTo();
            bot.setName("Assistant");
            // The provider id is read back because createLlmProvider assigns it.
            bot.setLlmProviderId(providers.getAll(1L).get(0).getProviderId());
            bot.setTemperature(0.5);
            ChatbotService chatbots = locator.getService(ChatbotService.class);
            chatbots.createChatbots(1L, USER, List.of(bot));
            Long chatbotId = chatbots.getAllChatbots(1L).get(0).getId();
            // Creates the default tool links for org 1, which the chatbot configuration read below
            // lists.
            locator.getService(ToolService.class).checkAllDefaultToolsOnDatabase(1L);
            // The chatbot's tool links start inactive; the administrator switches the signature workflow tool on.
            ChatbotTo configured = chatbots.getChatbotForOrg(1L, USER, chatbotId);
            configured.getTools().forEach(tool -> tool.setActive("startSignatureWorkflow".equals(tool.getName())));
            chatbots.createOrUpdateChatbots(1L, USER, List.of(configured));

            MessageDao messages = new MessageDao(context, null);
            Long question = messages.createMessage(CHAT, List.of(), null, "@Assistant What is a qualified signature?",
                    List.of(), null, USER, null, null, null, 1L, conn);
            // Committed before the chatbot is called, so work outside this transaction can see the
            // question.
            conn.commit();
            chatbots.receiveChatMessageIfAddressed(1L, chatbotId, messages.findMessage(question, conn));
            // The @Assistant prefix addresses the chatbot and is left out of the echoed text.
            assertEquals("Echo: What is a qualified signature?", answerAfter(question, chatbotId));

            Long request = messages.createMessage(CHAT, List.of(), null, "Please startSignatureWorkflow for this contract",
                    List.of(), null, USER, null, null, null, 1L, conn);
            conn.commit();
            byte[] contract = "contract text".getBytes(StandardCharsets.UTF_8);
            // receiveChatMessage rather than the addressed variant, since this text names no
            // chatbot; the attachment becomes the document of the new workflow.
            chatbots.receiveChatMessage(1L, chatbotId, messages.findMessage(request, conn),
                    List.of(new Attachment(contract, "contract.txt")));
            String answer = answerAfter(request, chatbotId);
            // The answer reports the result of the tool call: a WorkflowEditor link ending in the
            // new portfolio id.
            assertTrue(answer.startsWith("Result of the tool call call_1: ") && answer.contains("WorkflowEditor?pid="), answer);

            WorkflPortfolio pattern = new WorkflPortfolio();
            pattern.setOrgId(1L);
            pattern.setCreatedBy(USER);
            // Exactly one portfolio of org 1 created by this user shows the tool ran once.
            List<WorkflPortfolio> started = new PortfolioMapper(context, null).findMatching(pattern, conn);
            assertEquals(1, started.size());
            assertTrue(answer.endsWith("pid=" + started.get(0).getId()), answer);
            List<WorkflDocument> documents = new WorkflDocumentMapper(context, null).findByPortfolioId(started.get(0).getId(), true, conn);
            assertEquals("contract.txt", documents.get(0).getDocumentName());
        } finally {
            // Reset so the registered connection and the services do not carry over into other
            // tests.
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }

    @Test
    void deletingAProviderIdOfAnotherOrgKeepsThatOrgsPrompts() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            ServiceLocator locator = ServiceLocator.getInstance();
            locator.reset();
            locator.register(Connection.class, conn);
            LlmConfig provider = new LlmConfig();
            provider.setModel("other-model");
            // The URL is only stored; this test sends no request to it.
            provider.setBaseUrl("http://127.0.0.1:1/v1");
            provider.setTimeout(10000);
            provider.setModelType(1);
            LlmProviderService providers = locator.getService(LlmProviderService.class);
            providers.createLlmProvider(2L, List.of(provider));
            Long otherProviderId = providers.getAll(2L).get(0).getProviderId();
            // A prompt of org 2 that refers to that provider, written directly with SQL.
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO prompt (orgid, llmproviderid, datecreated) VALUES (?, ?, ?)")) {
                insert.setLong(1, 2L);
                insert.setLong(2, otherProviderId);
                insert.setLong(3, System.currentTimeMillis());
                insert.executeUpdate();
            }
            conn.commit();

            // Org 1 asks to delete a provider id owned by org 2.
            providers.deleteLlmProvider(1L, List.of(otherProviderId));

            try (PreparedStatement count = conn.prepareStatement("SELECT count(*) FROM prompt WHERE orgid = ?")) {
                count.setLong(1, 2L);
                try (ResultSet rs = count.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(1, rs.getLong(1));
                }
            }
            // Both org 2's prompt and its provider remain.
            assertEquals(1, providers.getAll(2L).size());
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }

    @Test
    void aChatbotSavedWithoutTemperatureIsReadBack() {
        welroren.ai.bo.Chatbot bo = new welroren.ai.bo.Chatbot();
        bo.setTemperature(null);
        // A null temperature stays null in the transfer object instead of turning into a number.
        assertNull(ChatbotTo.convertBoToTo(bo, new ChatbotTo()).getTemperature());
    }
}
