/*
 * Entity-DAO interface for Prompt records with one default bulk update that links a set of prompts
 * to a chat message.
 */
package welroren.secsignerext;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.Prompt;

public interface PromptRepository extends EntityDao<Prompt> {

	default void setChatMessageId(@NotNull Set<Long> promptIds, @NotNull Long chatMessageId) throws DaoException {
		Objects.requireNonNull(promptIds, "PromptRepository.setChatMessageId: promptIds must not be null");
		Objects.requireNonNull(chatMessageId,
				"PromptRepository.setChatMessageId: chatMessageId must not be null");
		// An empty set does nothing and no update runs.
		if (promptIds.isEmpty()) {
			return;
		}
		// Caps a batch at 1000 ids, so 1001 or more throws before any update and the caller must
		// split larger sets.
		if (promptIds.size() > 1000) {
			throw new DaoException("Cannot set chatMessageId for more than 1000 prompts at the same time");
		}

		// The pattern selects rows by promptId in the given set, and newValues carries only
		// chatMessageId for updateMatching to apply to them.
		Prompt pattern = new Prompt();
		try {
			pattern.addCondition("promptId", 12, promptIds);
		} catch (DatabaseException ex) {
			throw new DaoException("Error while trying to build pattern to set chatMessageId to prompts", ex);
		}
		Prompt newValues = new Prompt();
		newValues.setChatMessageId(chatMessageId);

		updateMatching(pattern, newValues);
	}
}
