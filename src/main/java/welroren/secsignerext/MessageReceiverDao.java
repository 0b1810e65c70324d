/*
 * Binds BaseDao to MessageReceiver and adds one bulk operation that deletes receiver rows by
 * chatbot id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.MessageReceiver;

public class MessageReceiverDao extends BaseDao<MessageReceiver> {

	public MessageReceiverDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected MessageReceiver newEntity() {
		return new MessageReceiver();
	}
	
	/**
	 * Deletes receiver rows whose chatbotId is in the given collection and returns the count
	 * deleteMatching reports. An empty collection returns 0 without touching the database, and
	 * more than 1000 ids throws IllegalArgumentException before any condition is built.
	 */
	public long deleteChatbotReceivers(@NotNull Collection<Long> chatbotIds, Connection conn) throws SQLException, ServiceException, DatabaseException {
		Objects.requireNonNull(chatbotIds, "MessageReceiverBL.deleteChatbotReceiver: chatbotIds must not be null");
		if (chatbotIds.isEmpty()) {
			return 0;
		}
		if (chatbotIds.size() > 1000) {
			throw new IllegalArgumentException("Cannot delete message receiver for more than 1000 chatbotIds at the same time");
		}
		MessageReceiver receiver = new MessageReceiver();
		receiver.addCondition("chatbotId", 12, chatbotIds);
		return deleteMatching(receiver, conn);
	}

}
