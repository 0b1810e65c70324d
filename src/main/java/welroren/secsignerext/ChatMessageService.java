package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.ChatFlags;
import welroren.mobile.portal.bo.ChatMember;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.PortalDocument;

/**
 * Service class for handling chat messages.
 */
@ServiceComponent(
    type = ApplicationType.PORTAL,
    scope = ServiceScope.REQUEST,
    async = false)
public class ChatMessageService
{
	/**
	 * Request-scoped; every DAO call in this service runs on this one connection.
	 */
	@Injected
	private Connection connection;

	@Injected
	private SessionContext session;

	@Injected
	private PortalDocumentService messageDocumentLoader;

	@Injected
	private DocumentPreviewGenerator documentLoader;

	private static MessageDao messageDao()
	{
		return DaoFactory.getDao(MessageDao.class);
	}

	private static ChatRepository chatDao()
	{
		return DaoFactory.getDao(ChatRepository.class);
	}


	private static ChatMemberRepository chatMemberDao()
	{
		return DaoFactory.getDao(ChatMemberRepository.class);
	}


	/**
	 * Gets an Chat object for the given id.
	 *
	 * @param chatId The ID of the chat information to be obtained.
	 *
	 * @return The chat object.
	 */
	@NotNull
	public final Chat loadChat(@NotNull final Long chatId) throws SQLException, ServiceException
	{
		// Returns the chat alone: members and messages are not loaded.
		return loadChatById(chatId, false, false, false);
	}

	/**
	 * Gets an Chat object for the given id.
	 *
	 * @param chatId The ID of the chat info to be obtained.
	 * @param withMessages Whether the messages of the chat should be populated.
	 * @param allMessages Whether all messages or just the last message should be populated.
	 * @param withDocuments Whether documents should be loaded.
	 *
	 * @return The chat object.
	 */
	@NotNull
	final Chat loadChatById(
			@NotNull final Long chatId, final boolean withMessages,
			final boolean allMessages, final boolean withDocuments)
		throws SQLException, ServiceException
	{
		return applyChatOptions(
			chatDao().loadChat(chatId, connection),
			withMessages,
			allMessages,
			withDocuments);
	}

	/**
	 * Applies chat options, like loading messages, etc. to the chat object.
	 *
	 *
	 * @param chat The chat object.
	 * @param withMessages Whether the messages of the chat should be populated.
	 * @param allMessages Whether all messages or just the last message should be populated.
	 * @param withDocuments Whether documents should be loaded.
	 *
	 * @return The chat object provided as input.
	 */
	@NotNull
	final Chat applyChatOptions(
			@NotNull final Chat chat,
			final boolean withMessages,
			final boolean allMessages,
			final boolean withDocuments)
		throws SQLException
	{
		// Without messages, allMessages and withDocuments are ignored and the members list is not
		// loaded either.
		if (!withMessages)
		{
			return chat;
		}

		return loadChatMessages(chat, allMessages, withDocuments);
	}

	/**
	 * Checks if the given user is member of the given chat.
	 *
	 * @param chatId The id of the chat.
	 * @param userIdId The id if the user.
	 *
	 * @return Flag indicating if the user is member of the chat.
	 */
	public final boolean isUserInChat(@NotNull final Long chatId, @NotNull final Long userIdId)
	{
		ChatMemberKey chatMemberKey = new ChatMemberKey(chatId, userIdId);
		// Looked up in the session cache under the chat and user pair; the query below runs only
		// to compute a missing entry.
		return CacheManager.getInstance().getOrCreateSessionCacheFor(
				ChatMessageService.class, session, ChatMemberKey.class, Boolean.class).getOrCompute(
			chatMemberKey, () -> {
				try
				{
					return chatMemberDao().isMember(chatId, userIdId, connection);
				}
				catch (SQLException e)
				{
					// The supplier cannot pass on SQLException, so it is rethrown unchecked with
					// the cause kept.
					throw new SharedAccessException("Cannot check whether user is member of chat.", e);
				}
			});
	}

	/**
	 * Checks if the given user is member of the given message.
	 *
	 * @param messageId The id of the message.
	 * @param userIdId The id if the user.
	 *
	 * @return Flag indicating if the user is member of the message.
	 */
	public final boolean isMessageVisibleTo(@NotNull final Long messageId, @NotNull final Long userIdId)
	{
		MessageMemberKey messageMemberKey = new MessageMemberKey(messageId, userIdId);
		// Same caching as isUserInChat, but in a separate cache keyed by message and user.
		return CacheManager.getInstance().getOrCreateSessionCacheFor(
				ChatMessageService.class, session, MessageMemberKey.class, Boolean.class).getOrCompute(
			messageMemberKey, () -> {
				try
				{
					return messageDao().isUserInvolved(messageId, userIdId, connection);
				}
				catch (SQLException e)
				{
					throw new SharedAccessException("Cannot check whether user is member of chat.", e);
				}
			});
	}

	private final List<ChatMember> loadChatMembers(@NotNull final Long chatId)
		throws SQLException
	{
		return chatMemberDao().findByChatId(chatId, connection);
	}

	/**
	 * Loads members and messages of the chat and fills all fields of the conversation object.
	 *
	 * @param chat The chat object.
	 * @param allMessages Whether all messages should be loaded or just the last message.
	 * @param withDocuments Whether documents should be loaded.
	 *
	 * @return The chat object.
	 */
	@NotNull
	final Chat loadChatMessages(
			@NotNull final Chat chat,
			final boolean allMessages,
			final boolean withDocuments)
		throws SQLException
	{
		// Throws NullPointerException with this text before any query runs.
		Objects.requireNonNull(chat, "Cannot load chat members and messages. Chat is null.");

		// Members are always loaded, whichever message mode is chosen.
		chat.setMembers(loadChatMembers(chat.getId()));

		final Message message;

		if (allMessages)
		{
			final List<Message> messages = DaoFactory.getDao(MessageDao.class)
				.findChatMessages(chat.getId(), connection);

			for (final Message msg : messages)
			{
				// One attachment query per message, so the query count grows with the number of
				// messages.
				loadMessageDocuments(msg, withDocuments);
			}

			chat.setMessages(messages);

			// The summary below uses the first element in the order findChatMessages returns.
			message = CollectionUtils.getFirst(messages);
		}
		else
		{
			// A null result passes through loadMessageDocuments and the check below unchanged.
			message = DaoFactory.getDao(MessageDao.class)
				.findLatestMessage(chat.getId(), connection);

			loadMessageDocuments(message, withDocuments);
		}

		// With no message, the chat keeps whatever date, image and documents it was loaded with.
		if (message != null)
		{
			chat.setDateChanged(message.getCreatedDate());
			chat.setImage(message.getMessageBody());
			chat.setDocuments(message.getAttachments());
		}

		return chat;
	}

	/**
	 * Loads attachments to the given message.
	 *
	 * @param message The message object.
	 * @param withDocuments Whether documents should be loaded.
	 *
	 * @return The message object with the loaded attachments.
	 */
	final Message loadMessageDocuments(final Message message, final boolean withDocuments)
		throws SQLException
	{
		// Null is passed back unchanged so callers can hand over a possibly absent latest message.
		if (message == null)
		{
			return message;
		}

		// Attachments are always listed and set on the message; withDocuments only controls
		// whether previews are created for a non-empty list.
		List<PortalDocument> docs = messageDocumentLoader.listPortalDocumentsInMessage(
				message.getId());

		if (withDocuments && CollectionUtils.isNotEmpty(docs))
		{
			docs.forEach(documentLoader::createPreview);
		}

		message.setAttachments(docs);

		return message;
	}

	/**
	 * Loads information to a message.
	 *
	 * @param messageId The message ID.
	 * @param withDocuments Whether documents should be loaded.
	 *
	 * @return The message object with the loaded attachments, if parameter withDocuments is true.
	 */
	public final Message loadMessage(
			@NotNull final Long messageId, final boolean withDocuments)
		throws SQLException, ServiceException
	{
		// Fails with NullPointerException before the DAO is reached.
		Objects.requireNonNull(messageId, "Cannot get message. MessageId is null.");

		final Message message = messageDao().findMessage(messageId, connection);

		if (!withDocuments)
		{
			return message;
		}

		// Attachments are loaded but false is passed, so no previews are created here even though
		// withDocuments is true.
		return loadMessageDocuments(message, false);
	}


	/**
	 * Deletes all portal message and chat data related to the given user and org.
	 *
	 * @param userIdId The id of the user.
	 * @param orgId The id of the org the user belonged to.
	 */
	public void deleteUserData(@NotNull final Long userIdId, @NotNull final Long orgId)
		throws ServiceException, SQLException
	{
		// delete from MessageFlags and MessageReceiver tables
		deleteUserMessageData(userIdId, orgId);
		// set user as the sender to null for all messages where the user is the sender
		Message cls = new Message();
		// Match template: every message whose sender is this user.
		cls.setSender(userIdId);
		Message set = new Message();
		// Only the sender attribute is marked for update, and it is given no value.
		set.setNullAttributes("sender");
		try
		{
			long updated = DaoFactory.getDao(MessageDao.class)
				.updateMatching(set, cls, connection);
			Logger.logSevere(
				"Remnove user '" + userIdId + "' as sender from " + updated + " messages.");
		}
		catch (ServiceException | SQLException | DatabaseException e)
		{
			// DAO, service and SQL failures of this step are all wrapped in DataDeletionException;
			// the steps before and after propagate their exceptions unchanged.
			throw new DataDeletionException(
				"Could not delete user as sender of messages: " + e.getMessage(), e);
		}
		// delete from ChatMember and ChatFlags tables
		deleteUserChatData(userIdId, orgId);
	}


	/**
	 * Deletes all MessageFlags and MessageReceiver entries of the given user.
	 *
	 * @param userIdId The id of the user.
	 * @param orgId The id of the recipient group.
	 */
	private final void deleteUserMessageData(@NotNull final Long userIdId, @NotNull final Long orgId)
		throws ServiceException, SQLException
	{
		// MessageFlags
		{
			MessageFlags cls = new MessageFlags();
			// Only userId is set, so every row of this user matches, whatever its org.
			cls.setUserIdId(userIdId);
			final long deleted = DaoFactory.getDao(MessageFlagsDao.class)
				.deleteMatching(cls, connection);
			Logger.logSevere(
				"Deleted " + deleted + " entries from MessageFlags table for UserIdId '"
					+ userIdId + "'");
		}

		// MessageReceiver
		{
			MessageReceiver cls = new MessageReceiver();
			cls.setUserIdId(userIdId);
			final long deleted = DaoFactory.getDao(MessageReceiverDao.class).deleteMatching(cls,
				connection);
			Logger.logSevere(
				"Deleted " + deleted + " entries from MessageReceiver table for UserIdId '"
					+ userIdId + "'");
		}
	}


	/**
	 * Deletes all ChatMember and ChatFlags entries of the given user.
	 *
	 * @param userIdId The id of the user.
	 * @param orgId The id of the recipient group.
	 */
	private final void deleteUserChatData(@NotNull final Long userIdId, @NotNull final Long orgId)
		throws ServiceException, SQLException
	{
		// ChatMember
		{
			ChatMember cls = new ChatMember();
			// As above, the match is on userId alone.
			cls.setUserIdId(userIdId);
			final long deleted = DaoFactory.getDao(ChatMemberRepository.class).deleteMatching(
				cls, connection);
			Logger.logSevere(
				"Deleted " + deleted + " entries from ChatMember table for UserIdId '" + userIdId
					+ "'");
		}

		// ChatFlags
		{
			ChatFlags cls = new ChatFlags();
			cls.setUserIdId(userIdId);
			final long deleted = DaoFactory.getDao(ChatFlagsRepository.class).deleteMatching(cls,
				connection);
			Logger.logSevere(
				"Deleted " + deleted + " entries from ChatFlags table for UserIdId '" + userIdId
					+ "'");
		}
	}


	/**
	 * Obtains messages of the signed in user.
	 *
	 * @param withDocuments Whether documents should be loaded.
	 *
	 * @return List of message objects.
	 */
	@NotNull
	public List<Message> loadUserMessages(final boolean withDocuments)
		throws SQLException, ServiceException
	{
		// User and org come from the signed-in session, not from parameters.
		final List<Message> messages = findUserMessages(session.getUserId(), session.getOrgId());

		for (final Message msg : messages)
		{
			loadMessageDocuments(msg, withDocuments);
		}

		return messages;
	}


	/**
	 * Obtains messages of the given user.
	 *
	 * @param userIdId The id of the user.
	 * @param orgId The id of the recipient group to which the user belongs.
	 *
	 * @return List of message objects.
	 */
	@NotNull
	private final List<Message> findUserMessages(@NotNull final Long userIdId,
		@NotNull final Long orgId)
		throws ServiceException, SQLException
	{
		// Both checks throw NullPointerException before the query.
		Objects.requireNonNull(
			userIdId, "Cannot load messages of user. UserIdId is null.");
		Objects.requireNonNull(
			orgId, "Cannot load messages of user. OrgId is null.");

		return DaoFactory.getDao(MessageDao.class).findMessagesForUser(
			userIdId, orgId, connection);
	}


	/**
	 * Deletes all portal message and chat data related to the given org.
	 *
	 * @param orgId The id of the organization that got deleted.
	 */
	public void deleteOrgPortalData(final @NotNull Long orgId)
		throws ServiceException, SQLException, DatabaseException
	{
		Objects.requireNonNull(orgId, "Cannot delete portal message and chat data for org.");

		// Subquery selecting the ids of the org's messages
		Message messageSelection = new Message();
		// Only the id attribute is set on the selection, so the subquery yields the ids of this
		// org's Message rows.
		messageSelection.setId(Long.valueOf(1L));
		Message orgMessages = new Message();
		orgMessages.setOrgId(orgId);
		orgMessages.setSelectPattern(messageSelection);
		orgMessages.setTableName("Message");
		// MessageFlags
		{
			// Deleted before the Message rows, since the subquery finds them through
			// Message.orgId; deleting messages first would leave these rows unmatched.
			MessageFlags cls = new MessageFlags();
			cls.addCondition("messageId", 12, orgMessages);
			DaoFactory.getDao(MessageFlagsDao.class).deleteMatching(cls, connection);
		}
		// MessageReceiver
		{
			MessageReceiver cls = new MessageReceiver();
			cls.addCondition("messageId", 12, orgMessages);
			DaoFactory.getDao(MessageReceiverDao.class).deleteMatching(cls, connection);
		}
		// Message
		{
			Message cls = new Message();
			cls.setOrgId(orgId);
			final long deleted = DaoFactory.getDao(MessageDao.class).deleteMatching(cls, connection);
			Logger.logInfo("Deleted " + deleted + " entries in Message for org '" + orgId + ".");
		}
		// Subquery selecting the ids of the org's chats
		Chat chatSelection = new Chat();
		chatSelection.setId(Long.valueOf(1L));
		Chat orgChats = new Chat();
		orgChats.setOrgId(orgId);
		orgChats.setSelectPattern(chatSelection);
		orgChats.setTableName("Chat");
		// ChatFlags
		{
			// As with messages, flag and member rows go before the Chat rows the subquery reads.
			ChatFlags cls = new ChatFlags();
			cls.addCondition("chatId", 12, orgChats);
			DaoFactory.getDao(ChatFlagsRepository.class).deleteMatching(cls, connection);
		}
		// ChatMember
		{
			ChatMember cls = new ChatMember();
			cls.addCondition("chatId", 12, orgChats);
			DaoFactory.getDao(ChatMemberRepository.class).deleteMatching(cls, connection);
		}
		// Chat
		{
			Chat cls = new Chat();
			cls.setOrgId(orgId);
			long deleted = DaoFactory.getDao(ChatRepository.class).deleteMatching(cls, connection);
			Logger.logInfo("Deleted " + deleted + " entries in Chat for org '" + orgId + ".");
		}
	}


	/**
	 * Key class for session caching of message members.
	 */
	private static class MessageMemberKey extends ValuePair<Long, Long>
	{

		/**
		 * Key constructor.
		 *
		 * @param messageId The ID of the message.
		 * @param userIdId The ID of the user.
		 */
		public MessageMemberKey(final Long messageId, final Long userIdId)
		{
			// A distinct key type per check keeps (messageId, userId) and (chatId, userId) entries
			// apart even when the numbers are equal.
			super(messageId, userIdId);
		}
	}


	/**
	 * Key class for session caching of chat members.
	 */
	private static class ChatMemberKey extends ValuePair<Long, Long>
	{

		/**
		 * Key constructor.
		 *
		 * @param chatId The ID of the chat.
		 * @param userIdId The ID of the user.
		 */
		public ChatMemberKey(final Long chatId, final Long userIdId)
		{
			super(chatId, userIdId);
		}
	}
}
