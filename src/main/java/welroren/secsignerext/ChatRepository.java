package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;

/**
 * DAO for the chats of the portal.
 */
public class ChatRepository extends BaseDao<Chat> {

	public ChatRepository(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected Chat newEntity() {
		return new Chat();
	}

	/**
	 * The chat with the given id; a missing chat is an error.
	 */
	@NotNull
	public Chat loadChat(@NotNull Long chatId, Connection connection) throws SQLException, ServiceException {
		Chat chat = findById(chatId, connection);
		if (chat == null) {
			throw new ServiceException("Chat '" + chatId + "' not found.");
		}
		return chat;
	}

}
