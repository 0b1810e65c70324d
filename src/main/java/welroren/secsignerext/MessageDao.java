package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.ChatMember;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.PortalDocument;

/**
 * DAO for messages. Creating a message also writes receiver rows and can dispatch to chatbots.
 */
public class MessageDao extends BaseDao<Message> {

	public MessageDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected Message newEntity() {
		return new Message();
	}

	/**
	 * Gets the message with the passed ID.
	 * 
	 * @param messageId The message ID.
	 * @return The message, if found.
	 * @throws SQLException If a database error occurred.
	 * @throws ServiceException If the service check failed.
	 */
	public Message findMessage(@NotNull Long messageId, Connection conn) throws SQLException, ServiceException {
		Objects.requireNonNull(messageId, "Cannot load the message. MessageId is null.");

		return findById(messageId, conn);
	}

	/**
	 * Gets all messages which are associated with the passed user.<br>
	 * All messages where the user is the sender and where the user is among the receivers are loaded.
	 * 
	 * @param senderReceiverUserId The user ID to find an association via the sender and receiver fields.
	 * @param orgId The organization ID.
	 * @return The messages.
	 * @throws SQLException If a database error occurred.
	 * @throws ServiceException If the service check failed.
	 */
	@NotNull
	public List<Message> findMessagesForUser(@NotNull Long senderReceiverUserId, @NotNull Long orgId, Connection conn) throws SQLException,
			ServiceException {
		Objects.requireNonNull(senderReceiverUserId, "Cannot load the messages. Sender or receiver userIdId is null.");
		Objects.requireNonNull(orgId, "Cannot load the messages. OrgId is null.");

		Message pattern = new Message();

		// Set union pattern.
		try {
			pattern.addNotPattern(buildReceiverPattern(senderReceiverUserId, orgId));
			pattern.addNotPattern(buildSenderPattern(senderReceiverUserId, orgId));
		}
		catch (DatabaseException e) {
			throw new ServiceException("Cannot set union pattern for messages.", e);
		}

		// Sent and received messages come from two separate queries and are then merged.
		List<Message> result = findSentMessages(senderReceiverUserId, orgId, conn);
		result = CollectionUtils.union(result, findReceivedMessages(senderReceiverUserId, orgId, conn));

		return result;
	}

	/**
	 * Gets all messages which have the given user ID as an receiver.
	 * 
	 * @param receiverUserId The user ID to find as the receiver of messages.
	 * @param orgId The organization ID.
	 * @return The messages.
	 * @throws SQLException If a database error occurred.
	 * @throws ServiceException If the service check failed.
	 */
	@NotNull
	public List<Message> findReceivedMessages(@NotNull Long receiverUserId, @NotNull Long orgId, Connection conn) throws SQLException, ServiceException {
		Objects.requireNonNull(receiverUserId, "Cannot load received messages. ReceiverUserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot load received messages. OrgId is null.");

		return findMatching(buildReceiverPattern(receiverUserId, orgId), conn);
	}

	/**
	 * Limits the org's messages to those whose messageId meets a condition on a MessageReceiver
	 * pattern for the user. A DatabaseException from that condition becomes a ServiceException.
	 */
	@NotNull
	private final Message buildReceiverPattern(@NotNull Long receiverUserId, @NotNull Long orgId) throws ServiceException {
		MessageReceiver receiverSubquery = new MessageReceiver();
		receiverSubquery.setMessageId(Long.valueOf(1));

		MessageReceiver receiverPattern = new MessageReceiver();
		receiverPattern.setUserIdId(receiverUserId);
		receiverPattern.setTableName("MessageReceiver");
		receiverPattern.setSelectPattern(receiverSubquery);

		Message pattern = new Message();
		pattern.setOrgId(orgId);

		try {
			pattern.addCondition("messageId", 12, receiverPattern);
		}
		catch (DatabaseException e) {
			throw new ServiceException("Cannot set messageId in pattern for message receiver.", e);
		}
		
		return pattern;
	}
	
	/**
	 * Gets all messages which have the given user ID as a sender.
	 * 
	 * @param senderUserId The user ID to find as the sender of messages.
	 * @param orgId The organization ID.
	 * @return The messages.
	 * @throws SQLException If a database error occurred.
	 */
	@NotNull
	public List<Message> findSentMessages(@NotNull Long senderUserId, @NotNull Long orgId, Connection conn) throws SQLException {
		Objects.requireNonNull(senderUserId, "Cannot load sent messages. SenderUserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot load sent messages. OrgId is null.");

		return findMatching(buildSenderPattern(senderUserId, orgId), conn);
	}
	
	/**
	 * The pattern matches only sender and org, so sent messages from other orgs never match.
	 */
	@NotNull
	private final Message buildSenderPattern(@NotNull Long senderUserId, @NotNull Long orgId) {
		Message pattern = new Message();
		pattern.setSender(senderUserId);
		pattern.setOrgId(orgId);
		return pattern;
	}

	/**
	 * Gets all messages which have the given chat ID.
	 * 
	 * @param chatId The chat ID to find messages for.
	 * @return The messages, newest first.
	 * @throws SQLException If a database error occurred.
	 */
	@NotNull
	public List<Message> findChatMessages(@NotNull Long chatId, Connection conn) throws SQLException {
		// Newest first, because ascending is false.
		return findChatMessagesSorted(chatId, false, conn);
	}

	/**
	 * Gets all messages which have the given chat ID.
	 * 
	 * @param chatId The chat ID to find messages for.
	 * @param ascending Sort order: ascending if true, descending if false.
	 * @return The messages, specified by the date created col.
	 * @throws SQLException If a database error occurred.
	 */
	@NotNull
	public List<Message> findChatMessagesSorted(@NotNull Long chatId, boolean ascending, Connection conn) throws SQLException {
		Objects.requireNonNull(chatId, "Cannot get list of chat messages. ChatId is null.");

		// The chat ID is matched against quoteFromToMsgId, the field createMessage fills from
		// chatId. It is not matched against chatId.
		Message pattern = new Message();
		pattern.setQuoteFromToMsgId(chatId);
		if (ascending) {
			pattern.setOrderBy("dateCreated ASC");
		}
		else {
			pattern.setOrderBy("dateCreated DESC");
		}

		return findMatching(pattern, conn);
	}

	/**
	 * Gets all messages with attached documents in the chat with the given chat ID.
	 * 
	 * @param chatId The chat ID to find messages for.
	 * @param orgId The organization ID the messages belongs to.
	 * @return The messages, newest first.
	 * @throws SQLException If a database error occurred.
	 * @throws ServiceException If the service check failed.
	 */
	@NotNull
	public List<Message> findMessagesWithAttachments(@NotNull Long chatId, @NotNull Long orgId, Connection conn) throws SQLException, ServiceException {
		Objects.requireNonNull(chatId, "Cannot get list of chat messages. ChatId is null.");

		// Matches messages of the chat in this org that also meet a PortalDocument condition
		// grouped by messageId.
		Message pattern = new Message();
		pattern.setOrgId(orgId);
		pattern.setQuoteFromToMsgId(chatId);
		pattern.setOrderBy("dateCreated DESC");

		PortalDocument subqueryPattern = new PortalDocument();
		subqueryPattern.setMessageId(Long.valueOf(1));

		PortalDocument conditionPattern = new PortalDocument();
		conditionPattern.setOrgId(orgId);
		conditionPattern.setGroupAttributes(new String[] { "messageId" });
		conditionPattern.setSelectPattern(subqueryPattern);
		conditionPattern.setTableName("PortalDocument");

		try {
			pattern.addCondition("messageid", 12, conditionPattern);
		}
		catch (DatabaseException e) {
			throw new ServiceException("Cannot add pattern to message to filter only messages with attachments.", e);
		}

		return findMatching(pattern, conn);
	}

	/**
	 * Gets the latest message which has the given chat ID.
	 * 
	 * @param chatId The chat ID to find messages for.
	 * @return The latest message, or <tt>null</tt> if there is none.
	 * @throws SQLException If a database error occurred.
	 */
	@Nullable
	public Message findLatestMessage(@NotNull Long chatId, Connection conn) throws SQLException {
		Objects.requireNonNull(chatId, "Cannot get list of chat messages. ChatId is null.");

		Message pattern = new Message();
		pattern.setQuoteFromToMsgId(chatId);
		pattern.setOrderBy("dateCreated DESC");

		// The newest message comes first, so firstOrNull gives the latest one, or null for an
		// empty chat.
		return CollectionUtils.firstOrNull(findMatching(pattern, conn));
	}

	/**
	 * Stores a message of the chatbot in the chat, received by all members of the chat.
	 *
	 * @param replyMsgId the message answered, or null
	 * @return the id of the new message
	 */
	public static @NotNull Long createChatbotMessage(@NotNull Long chatId, @NotNull String content, @NotNull Long chatbotId,
	                                                 Long replyMsgId, @NotNull Long orgId, Connection conn) throws SQLException, ServiceException {
		List<ChatMember> members = DaoFactory.getDao(ChatMemberRepository.class).findByChatId(chatId, conn);
		return DaoFactory.getDao(MessageDao.class).createMessage(chatId, members, null, content, java.util.Collections.emptyList(), null,
				null, chatbotId, null, replyMsgId, orgId, conn);
	}

	/**
	 * Creates a message and the receiver entries.
	 * 
	 * @param chatId The chat ID the message belongs to (can be <tt>null</tt>).
	 * @param chatMembers The members of the chat for message receiver.
	 * @param messageSubject The message subject.
	 * @param messageContent The message content.
	 * @param attachments The message attachments.
	 * @param encryption The encryption data (can be <tt>null</tt>).
	 * @param senderUserId The sender user ID (<tt>null</tt> if the sender is
	 *        the system).
	 * @param senderChatbotId The sender chatbot ID.
	 * @param assignedGroupId The assigned group ID.
	 * @param replyMsgId The message ID of original message.
	 * @param orgId The organization ID the message belongs to.
	 * @return The created message's ID.
	 * @throws SQLException If a database error occurred.
	 * @throws ServiceException If the service check failed.
	 */
	public @NotNull Long createMessage(Long chatId, @NotNull List<ChatMember> chatMembers, String messageSubject, @NotNull String messageContent,
	                                   @NotNull List<Attachment> attachments,
	                                   MessageEncryptionTo encryption, Long senderUserId, Long senderChatbotId, Long assignedGroupId, Long replyMsgId,
	                                   @NotNull Long orgId, Connection conn) throws SQLException, ServiceException {
		// The message is saved before its receivers, because every receiver row needs
		// message.getId(). A failed receiver save throws, and nothing here removes rows already
		// written.
		Objects.requireNonNull(messageContent, "Cannot create a message. Message content is null.");
		Objects.requireNonNull(orgId, "Cannot create a message. OrgId is null.");
		Objects.requireNonNull(chatMembers, "MessageBL.createMessage: chatMembers must not be null");
		Objects.requireNonNull(chatMembers, "MessageBL.createMessage: attachments must not be null");
		
		// Insert the message.
		Message message = new Message();
		// chatId goes into quoteFromToMsgId, which the chat lookups match on. assignedGroupId goes
		// into chatId.
		message.setQuoteFromToMsgId(chatId);
		message.setSender(senderUserId);
		message.setSenderChatbot(senderChatbotId);
		message.setSubject(messageSubject);
		// The body is stored as UTF-8 bytes.
		message.setMessageBody(messageContent.getBytes(StandardCharsets.UTF_8));
		message.setLabelTypeId(Long.valueOf(1));
		message.setMsgStorageTypeId(Long.valueOf(1));
		message.setDateCreated(new Date());
		message.setOrgId(orgId);
		message.setChatId(assignedGroupId);
		message.setInReplyToMsgId(replyMsgId);
		if (encryption != null) {
			// With encryption, the key ID goes into fwdFromToMsgId and the payload into quote as
			// UTF-8 bytes.
			message.setFwdFromToMsgId(encryption.getKeyId());
			message.setQuote(StringUtil.nullToEmpty(encryption.getEncryptedPayload()).getBytes(StandardCharsets.UTF_8));
		}

		try {
			save(message, conn);
		}
		catch (DatabaseException e) {
			throw new ServiceException("Cannot insert message for chat with ID '" + chatId + "'.", e);
		}
		for (ChatMember chatMember : chatMembers) {
			// Insert message receivers.
			MessageReceiver messageReceiver = new MessageReceiver();
			messageReceiver.setMessageId(message.getId());
			messageReceiver.setUserIdId(chatMember.getUserIdId());
			messageReceiver.setChatbotId(chatMember.getChatbotId());
			messageReceiver.setReceiverTypeId(Long.valueOf(1));

			try {
				DaoFactory.getDao(MessageReceiverDao.class).save(messageReceiver, conn);
			}
			catch (DatabaseException e) {
				throw new ServiceException("Cannot insert user message receiver for message with ID '" + message.getId() + "' in chat with ID '"
						+ chatId + "'.", e);
			}

			// Only messages that no chatbot sent are passed on to chatbot members. A chatbot's own
			// message therefore never reaches other chatbots. A dispatch exception stops the
			// remaining receivers.
			if (message.getSenderChatbot() == null && chatMember.getChatbotId() != null) {
				sendToChatbot(orgId, chatMember.getChatbotId(), chatMembers.size(), message, attachments);
			}
		}

		return message.getId();
	}

	/**
	 * numReceivers is the number of chat members and decides whether the chatbot also gets the
	 * attachments.
	 */
	private static void sendToChatbot(@NotNull Long orgId, Long chatbotId, int numReceivers, Message message, @NotNull List<Attachment> attachments)
			throws SQLException, ServiceException {
		Objects.requireNonNull(attachments, "MessageBL.sendMessageToChatbot: attachments must not be null");

		// Dispatch to chatbot service
		ChatbotService chatbotService;
		try {
			// A failed service lookup becomes a ServiceException.
			chatbotService = ServiceLocator.getInstance().getService(ChatbotService.class);
		}
		catch (RestException e) {
			throw new ServiceException("Could not get ChatbotService", e);
		}

		if (numReceivers == 1) {
			// Only one receiver: pass the message together with its attachments.
			chatbotService.receiveChatMessage(orgId, chatbotId, message, attachments);
		}
		else {
			// Several receivers: pass the message only.
			chatbotService.receiveChatMessageIfAddressed(orgId, chatbotId, message);
		}
	}

	/**
	 * Checks if a user (only sender or receiver) is involved in a passed
	 * message.
	 * 
	 * @param messageId The message ID.
	 * @param userId The user ID.
	 * @return True if the user is involved in the message, else false.
	 * @throws SQLException If a database error occurred.
	 */
	public boolean isUserInvolved(@NotNull Long messageId, @NotNull Long userId, Connection conn) throws SQLException {
		// The receiver query runs only when the user is not the sender.
		return isSender(messageId, userId, conn) || isReceiver(messageId, userId, conn);
	}

	/**
	 * Checks if a user is the sender of a passed message.
	 * 
	 * @param messageId The message ID.
	 * @param userId The user ID.
	 * @return True if the user is the sender of the passed message, else
	 *         false.
	 * @throws SQLException If a database error occurred.
	 */
	public boolean isSender(@NotNull Long messageId, @NotNull Long userId, Connection conn) throws SQLException {
		Objects.requireNonNull(messageId, "Cannot check user for sender. Message id is null.");
		Objects.requireNonNull(userId, "Cannot check user for sender. UserIdId is null.");

		Message pattern = new Message();
		pattern.setId(messageId);
		pattern.setSender(userId);

		// Counts as the sender only when exactly one row matches the ID and sender.
		return countMatching(pattern, conn) == 1;
	}

	/**
	 * Checks if a user is a receiver of a passed message.
	 * 
	 * @param messageId The message ID.
	 * @param userId The user ID.
	 * @return True if the user is a receiver of the passed message, else false.
	 * @throws SQLException If a database error occurred.
	 */
	public boolean isReceiver(@NotNull Long messageId, @NotNull Long userId, Connection conn) throws SQLException {
		Objects.requireNonNull(messageId, "Cannot check user for receiver. Message id is null.");
		Objects.requireNonNull(userId, "Cannot check user for receiver. UserIdId is null.");

		MessageReceiver pattern = new MessageReceiver();
		pattern.setMessageId(messageId);
		pattern.setUserIdId(userId);

		// Any matching receiver row is enough.
		return DaoFactory.getDao(MessageReceiverDao.class).countMatching(pattern, conn) > 0;
	}
	
	/**
	 * Clears senderChatbot on the messages sent by the given chatbots and returns the number of
	 * updated rows. An empty collection returns 0 without a query. More than 1000 IDs throw, so
	 * callers must split larger sets.
	 */
	public long clearChatbotSenderIds(@NotNull Collection<Long> chatbotIds, Connection conn) throws DatabaseException, SQLException, ServiceException {
		Objects.requireNonNull(chatbotIds, "MessageBL.clearChatbotSenderId: chatbotIds must not be null");
		if (chatbotIds.isEmpty()) {
			return 0;
		}
		if (chatbotIds.size() > 1000) {
			throw new IllegalArgumentException("Cannot clear chatbot sender ids for more than 1000 chatbots at the same time");
		}
		Message message = new Message();
		message.addCondition("senderChatbot", 12, chatbotIds);

		Message value = new Message();
		value.setSelectedAttributes("senderChatbot");
		return updateMatching(value, message, conn);
	}

}
