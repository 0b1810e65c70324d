package welroren.mobile.portal.bo;

import java.util.Date;
import java.util.List;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file
 * <p>
 * Messages with about some content between one or more receivers.
 */
public class Message extends BusinessObject {

	private static final long serialVersionUID=20250826001L;

	/**
	 * messageIds and attachments are not in this list, so they are not persisted attributes of the
	 * message.
	 */
	private static final String[] attributeNames={
		"orgId","DateCreated","sender","Subject","messageBody","portalFolderId","chatId","senderChatbot",
		"inReplyToMsgId","fwdFromToMsgId","quoteFromToMsgId","quote","labelTypeId","msgStorageTypeId","dateDeleted"};

	private Long orgId;
	private Date dateCreated;
	private Long sender;						// user id
	/**
	 * This is the Long id of the chatbot sender; it stays null when a human sent the message.
	 */
	private Long senderChatbot;					// chatbot-id, not relevant for humans
	private String subject;
	private byte[] messageBody;
	private Long portalFolderId;				// If not null, then this message is stored as a file in that folder
	private Long chatId;						// If not null, then this is a chat-message in that chat
	private Long inReplyToMsgId;				// If not null, then this message is a reply to another message
	private Long fwdFromToMsgId;				// If not null, then this message is a forwarded message
	private Long quoteFromToMsgId;				// If not null, then this message quotes another message
	/**
	 * The quoted text is kept separately from quoteFromToMsgId, so a quote can exist without the
	 * id of the message it came from.
	 */
	private byte[] quote;
	/**
	 * labelTypeId is a Long here, while MessageFlags and ChatFlags hold labelTypeId as an Integer.
	 */
	private Long labelTypeId;
	private Long msgStorageTypeId;
	private List<Long> messageIds;
	private List<PortalDocument> attachments;

	public Message() {
	}

	/**
	 * Validations.
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// orgId and labelTypeId are required. sender, chatId and portalFolderId may all be null,
		// so a message need not belong to a chat or a folder.
		checkNotNull("orgId",getOrgId());
		checkMaxLength("subject",getSubject(),255);
		checkNotNull("labelTypeId",getLabelTypeId());
	}

	/**
	 * Returns the persisted attribute names.
	 * @return the attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns the organization-id.
	 * @return the organization-id
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Sets the organization-id.
	 * @param orgId the organization-id to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId=orgId;
	}

	/**
	 * @return when the message was created
	 */
	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * @param dateCreated when the message was created
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated=dateCreated;
	}

	/**
	 * Returns the sender-id.
	 * @return the sender-id
	 */
	public Long getSender() {
		return sender;
	}

	/**
	 * Sets the sender-id.
	 * @param sender the sender to set
	 */
	public void setSender(Long sender) {
		this.sender=sender;
	}

	/**
	 * Returns the message's subject
	 * @return the message's subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Sets the subject of the message.
	 * @param subject the subject for the message
	 */
	public void setSubject(String subject) {
		this.subject=subject;
	}

	/**
	 * Returns the message body.
	 * @return the message body
	 */
	public byte[] getMessageBody() {
		// The body array is stored and returned without copying, so callers share it with this
		// message.
		return messageBody;
	}

	/**
	 * Sets the message body.
	 * @param messageBody the message body to set
	 */
	public void setMessageBody(byte[] messageBody) {
		this.messageBody=messageBody;
	}

	/**
	 * Returns the folder-id in which this message is stored (if any).
	 * @return the folder-id in which this message is stored (if any)
	 */
	public Long getPortalFolderId() {
		return portalFolderId;
	}

	/**
	 * The chatId of the chat containing the message.
	 * @return the chatId of the chat containing the message
	 */
	public Long getChatId() {
		return chatId;
	}

	/**
	 * Sets the chatId (if the message belongs to a chat).
	 * @param chatId the chatId of the chat containing the message
	 */
	public void setChatId(Long chatId) {
		this.chatId=chatId;
	}

	/**
	 * Returns the message-id of the message for which the current message is a reply.
	 * @return the message-id of the message for which the current message is a reply
	 */
	public Long getInReplyToMsgId() {
		return inReplyToMsgId;
	}

	/**
	 * Sets the message-id of the message being replied.
	 * @param inReplyToMessageId the message-id of the message being replied
	 */
	public void setInReplyToMsgId(Long inReplyToMessageId) {
		this.inReplyToMsgId=inReplyToMessageId;
	}

	/**
	 * Returns the message-id of the message for which the current message is a forwarded message.
	 * @return the message-id of the message for which the current message is a forwarded message
	 */
	public Long getFwdFromToMsgId() {
		return fwdFromToMsgId;
	}

	/**
	 * Sets the message-id of the message being forwarded.
	 * @param fwdFromToMessageId the message-id of the message being forwarded
	 */
	public void setFwdFromToMsgId(Long fwdFromToMessageId) {
		this.fwdFromToMsgId=fwdFromToMessageId;
	}

	/**
	 * Returns the quote of the current message.
	 * @return the quote of the current message
	 */
	public byte[] getQuote() {
		return quote;
	}

	/**
	 * Sets the quote for the current message.
	 * @param quote the quote for the current message
	 */
	public void setQuote(byte[] quote) {
		// The array is kept as given, and later changes by the caller show up in this message.
		this.quote=quote;
	}

	/**
	 * Returns the message-id of the message being quoted.
	 * @return the message-id of the message being quoted
	 */
	public Long getQuoteFromToMsgId() {
		return quoteFromToMsgId;
	}

	/**
	 * Sets the message-id of the message being quoted.
	 * @param quoteToMsgId the message-id of the message being quoted
	 */
	public void setQuoteFromToMsgId(Long quoteToMsgId) {
		this.quoteFromToMsgId=quoteToMsgId;
	}

	/**
	 * Returns the LabelType-id.
	 * @return the LabelType-id
	 */
	public Long getLabelTypeId() {
		return labelTypeId;
	}

	/**
	 * Sets the LabelType-id.
	 * @param labelTypeId the LabelType-id
	 */
	public void setLabelTypeId(Long labelTypeId) {
		this.labelTypeId=labelTypeId;
	}

	/**
	 * Sets the msgStorageTypeId.
	 * @param msgStorageTypeId the msgStorageTypeId
	 */
	public void setMsgStorageTypeId(Long msgStorageTypeId) {
		this.msgStorageTypeId=msgStorageTypeId;
	}

	/**
	 * Returns the message ids.
	 * @return List of messages ids
	 */
	public List<Long> getMessageIds() {
		return messageIds;
	}

	/**
	 * Returns the attachments of the message.
	 * @return List of attachments
	 */
	public List<PortalDocument> getAttachments() {
		return attachments;
	}

	/**
	 * Sets the attached documents.
	 * @param attachments the attached documents
	 */
	public void setAttachments(List<PortalDocument> attachments) {
		this.attachments=attachments;
	}

	/**
	 * The senderChatbot is set, if this was sent by a chatbot, else it is null
	 * @return the senderChatbot.
	 */
	public Long getSenderChatbot() {
		return senderChatbot;
	}

	/**
	 * Leave this null for messages sent by a human. getSenderChatbot is non-null only for chatbot
	 * senders.
	 */
	public void setSenderChatbot(Long senderChatbot) {
		this.senderChatbot=senderChatbot;
	}

}
