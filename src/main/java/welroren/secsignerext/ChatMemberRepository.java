package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.ChatMember;

/**
 * DAO for the members (users and chatbots) of chats.
 */
public class ChatMemberRepository extends BaseDao<ChatMember> {

	public ChatMemberRepository(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected ChatMember newEntity() {
		return new ChatMember();
	}

	@NotNull
	public List<ChatMember> findByChatId(@NotNull Long chatId, Connection connection) throws SQLException {
		ChatMember pattern = new ChatMember();
		pattern.setChatId(chatId);
		return findMatching(pattern, connection);
	}

	/**
	 * Whether the user is a member of the chat.
	 */
	public boolean isMember(@NotNull Long chatId, @NotNull Long userIdId, Connection connection) throws SQLException {
		ChatMember pattern = new ChatMember();
		pattern.setChatId(chatId);
		pattern.setUserIdId(userIdId);
		return countMatching(pattern, connection) > 0L;
	}

	/**
	 * Removes the given chatbots from every chat.
	 *
	 * @return the number of member rows deleted
	 */
	public long deleteChatbotMembers(@NotNull Collection<Long> chatbotIds, Connection connection) throws SQLException, DatabaseException {
		if (chatbotIds.isEmpty()) {
			return 0L;
		}
		ChatMember pattern = new ChatMember();
		pattern.addCondition("chatbotId", 12, chatbotIds);
		try {
			return deleteMatching(pattern, connection);
		} catch (ServiceException e) {
			throw new DatabaseException("Cannot delete chatbot members: " + e.getMessage(), e);
		}
	}

}
