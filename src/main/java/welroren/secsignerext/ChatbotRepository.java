/*
 * Query and delete helpers for Chatbot rows, written as default methods on EntityDao. Each method
 * fills a new Chatbot pattern with only its filter fields and passes it to findMatching or
 * deleteMatching.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.Chatbot;

public interface ChatbotRepository extends EntityDao<Chatbot> {

    /**
     * Matches on orgId alone and returns every chatbot of that organization. A null orgId throws
     * NullPointerException before any query runs.
     */
    default List<Chatbot> getChatbotsByOrg(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "ChatbotRepository.getAll: orgId must not be null");

        Chatbot pattern = new Chatbot();
        pattern.setOrgId(orgId);
        return findMatching(pattern);
    }

    /**
     * An empty collection returns 0 without calling the database. Otherwise the method returns the
     * count from deleteMatching.
     */
    default long deleteChatbots(@NotNull Collection<Long> chatbotIds) throws DaoException {
        Objects.requireNonNull(chatbotIds, "ChatbotRepository.deleteChatbots: chatbotIds must not be null");
        if (chatbotIds.isEmpty())
            return 0L;
        // Only the size is checked here: 1000 ids pass, and 1001 throw IllegalArgumentException
        // before any pattern is built.
        if (chatbotIds.size() > 1000)
            throw new IllegalArgumentException("Cannot delete more than 1000 chatbots at the same time");
        Chatbot pattern = new Chatbot();
        try {
            pattern.addCondition("chatbotId", 12, chatbotIds);
        } catch (DatabaseException e) {
            throw new DaoException("Error while building pattern to delete multiple chatbots", e);
        }
        return deleteMatching(pattern);
    }

    /**
     * Sets both orgId and the owner's userIdId, so a chatbot is returned only when it matches both
     * values.
     */
    default List<Chatbot> getOwnedChatbots(@NotNull Long orgId, @NotNull Long userIdId) throws DaoException {
        Objects.requireNonNull(orgId, "ChatbotRepository.getOwnedChatbots: orgId must not be null");
        Objects.requireNonNull(userIdId, "ChatbotRepository.getOwnedChatbots: userIdId must not be null");
        Chatbot pattern = new Chatbot();
        pattern.setOrgId(orgId);
        pattern.setOwnerUserIdId(userIdId);
        return findMatching(pattern);
    }
}
