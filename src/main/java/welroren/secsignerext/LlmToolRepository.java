/*
 * Reads, deletes and updates LlmTool rows. Besides the org lookup, it finds the tools active for a
 * chatbot by joining an LlmTool pattern to a ChatbotTool pattern on llmToolId. It can also
 * overwrite the description of every tool that matches a name.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.ChatbotTool;
import welroren.ai.bo.LlmTool;

public interface LlmToolRepository extends EntityDao<LlmTool> {

    default List<LlmTool> getToolsByOrg(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "LlmToolRepository.readAllObjectsOfOrg: orgId must not be null");
        LlmTool pattern = new LlmTool();
        pattern.setOrgId(orgId);
        return this.findMatching(pattern);
    }

    /**
     * Builds a ChatbotTool pattern for this chatbot with active set to TRUE, then joins LlmTool to
     * it on llmToolId. Only tools that have an active link are returned.
     */
    default List<LlmTool> getActiveToolsForChatbot(@NotNull Long chatbotId) throws DaoException {
        Objects.requireNonNull(chatbotId, "LlmToolRepository.getActiveToolsForChatbot: chatbotId must not be null");
        ChatbotTool pattern = new ChatbotTool();
        pattern.setChatbotId(chatbotId);
        pattern.setActive(Boolean.TRUE);
        pattern.addSubquery(new ChatbotTool());
        LlmTool llmTool = new LlmTool();
        try {
            llmTool.addJoin(pattern, new String[]{"llmToolId"}, new String[]{"llmToolId"});
        } catch (ContactDirectoryEntryException e) {
            throw new DaoException("Error while building pattern to get all active tools for chatbotId " + chatbotId, e);
        }
        return this.findMatching(llmTool);
    }

    /**
     * Removes the tool by id through remove and leaves its ChatbotTool links in place;
     * ChatbotToolRepository.deleteTool removes those.
     */
    default void deleteTool(@NotNull Long toolId) throws DaoException {
        Objects.requireNonNull(toolId, "ToolRepository.deleteObject: toolId must not be null");
        LlmTool pattern = new LlmTool();
        pattern.setId(toolId);
        this.remove(pattern);
    }

    /**
     * Matches tools by name and sets the new description on them. The row count from
     * updateMatching is only written to the trace log. A null argument throws
     * NullPointerException, and an empty name throws IllegalArgumentException.
     */
    default void updateToolDescription (@NotNull String whereName, byte[] setDescription) throws DaoException {
        Objects.requireNonNull(whereName, "ToolRepository.updateTool: whereName must not be null");
        Objects.requireNonNull(setDescription, "ToolRepository.updateTool: setDescription must not be null");
        if (StringUtil.isNullOrEmpty(whereName))
            throw new IllegalArgumentException("Cannot update tool with empty name");
        LlmTool pattern = new LlmTool();
        pattern.setName(whereName);
        // newData carries only the description field.
        LlmTool newData = new LlmTool();
        newData.setToolDescription(setDescription);
        long changes = this.updateMatching(pattern, newData);
        Logger.logTrace("LlmToolRepository: Updated Tool Description for " + whereName + " in " + changes + " rows");
    }

}
