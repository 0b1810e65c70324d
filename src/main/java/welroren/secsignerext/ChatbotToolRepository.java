/*
 * Manages ChatbotTool rows that link a chatbot to an LLM tool. Lookups and deletes fill a
 * ChatbotTool pattern and pass it to findMatching or deleteMatching. The two create methods build
 * one link per chatbot, or one per chatbot and tool pair, and store the whole batch with a single
 * saveAll call. Every link created here starts with active set to FALSE, so it is ignored by
 * LlmToolRepository.getActiveToolsForChatbot until it is activated.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.Chatbot;
import welroren.ai.bo.ChatbotTool;
import welroren.ai.bo.LlmTool;

public interface ChatbotToolRepository extends EntityDao<ChatbotTool> {
    /**
     * orgId must not be null, but only chatBotId is set on the pattern, so the match is made by
     * chatbot id alone.
     */
    default List<ChatbotTool> getToolsForChatbot(@NotNull Long orgId, @NotNull Long chatBotId) throws DaoException {
        Objects.requireNonNull(orgId, "ChatbotToolRepository.getChatbotToolsForChatbotId: orgId must not be null");
        Objects.requireNonNull(chatBotId, "ChatbotToolRepository.getChatbotToolsForChatbotId: chatbotId must not be null");
        ChatbotTool pattern = new ChatbotTool();
        pattern.setChatbotId(chatBotId);
        return findMatching(pattern);
    }
    /**
     * An empty chatbotIds returns at once, so saveAll is never called with an empty list.
     */
    default void createToolForChatbots(@NotNull Long toolId, @NotNull Collection<Long> chatbotIds) throws DaoException {
        Objects.requireNonNull(toolId, "ChatbotToolRepository.createToolForChatbots: llmToolId must not be null");
        Objects.requireNonNull(chatbotIds, "ChatbotToolRepository.createToolForChatbots: chatbotIds must not be null");
        if (chatbotIds.isEmpty())
            return;
        // The stream keeps every element, so an id that appears twice produces two link objects in
        // the batch.
        saveAll(chatbotIds.stream().map(chatbotId -> {
            ChatbotTool chatbotTool = new ChatbotTool();
            chatbotTool.setLlmToolId(toolId);
            chatbotTool.setChatbotId(chatbotId);
            chatbotTool.setActive(Boolean.FALSE);
            return chatbotTool;
        }).collect(Collectors.toList()));
    }
    /**
     * Builds the full cross product of the two collections: 3 chatbots and 2 tools give 6 inactive
     * links, saved in one call. If either collection is empty, nothing is saved.
     */
    default void createToolsForChatbots(@NotNull Collection<Chatbot> chatbots, @NotNull Collection<LlmTool> tools) throws DaoException {
        Objects.requireNonNull(chatbots, "ChatbotToolRepository.createToolsForChatbot: chatbots must not be null");
        Objects.requireNonNull(tools, "ChatbotToolRepository.createToolsForChatbot: llmTools must not be null");
        if (tools.isEmpty())
            return;
        if (chatbots.isEmpty())
            return;
        List<ChatbotTool> newChatbotTools = new ArrayList<>();
        for (Chatbot chatbot : chatbots) {
            for (LlmTool tool : tools) {
                ChatbotTool chatbotTool = new ChatbotTool();
                chatbotTool.setChatbotId(chatbot.getId());
                chatbotTool.setLlmToolId(tool.getId());
                chatbotTool.setActive(Boolean.FALSE);
                newChatbotTools.add(chatbotTool);
            }
        }
        this.saveAll(newChatbotTools);
    }
    /**
     * Deletes every link to this tool, across all chatbots, and returns the count reported by
     * deleteMatching.
     */
    default long deleteTool(@NotNull Long llmToolId) throws DaoException {
        Objects.requireNonNull(llmToolId, "ChatbotToolRepository.deleteTool: llmToolId must not be null");
        ChatbotTool pattern = new ChatbotTool();
        pattern.setLlmToolId(llmToolId);
        return deleteMatching(pattern);
    }
    /**
     * Follows the same rules as ChatbotRepository.deleteChatbots. An empty collection returns 0
     * without a query, more than 1000 ids throws IllegalArgumentException, and a DatabaseException
     * while adding the condition is rethrown as DaoException.
     */
    default long deleteToolsByChatbotIds(@NotNull Collection<Long> chatbotIds) throws DaoException {
        Objects.requireNonNull(chatbotIds, "ChatbotToolRepository.deleteChatbot: chatbotIds must not be null");
        if (chatbotIds.isEmpty())
            return 0L;
        if (chatbotIds.size() > 1000)
            throw new IllegalArgumentException("Cannot delete ChatbotTools for more than 1000 chatbots at the same time");
        ChatbotTool pattern = new ChatbotTool();
        try {
            pattern.addCondition("chatbotId", 12, chatbotIds);
        } catch (DatabaseException e) {
            throw new DaoException("Error while trying to build pattern to delete ChatbotTools by chatbotId", e);
        }
        return deleteMatching(pattern);
    }
    /**
     * orgId is checked for null and appears only in the error message; it is not set on the
     * pattern.
     */
    default long deleteToolsByLlmTools (@NotNull Long orgId, @NotNull List<LlmTool> llmTools) throws DaoException {
        Objects.requireNonNull(orgId, "ChatbotToolRepository.deleteToolsByOrgId: orgId must not be null");
        // Ids are collected into a Set, so duplicates count once toward the limit: 1200 tools that
        // share 900 distinct ids still pass.
        Set<Long> llmToolIds = llmTools.stream().map(LlmTool::getId).collect(Collectors.toSet());
        if (llmToolIds.isEmpty())
            return 0L;
        if (llmToolIds.size() > 1000)
            throw new IllegalArgumentException("Cannot delete ChatbotTools for more than 1000 llmToolIds at the same time");
        ChatbotTool pattern = new ChatbotTool();
        try {
            pattern.addCondition("llmToolId", 12, llmToolIds);
        } catch (DatabaseException e) {
            throw new DaoException("Error while trying to build pattern to delete ChatbotTools by orgId " + orgId, e);
        }
        return deleteMatching(pattern);
    }
}
