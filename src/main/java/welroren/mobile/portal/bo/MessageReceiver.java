package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 * <p>
 * A receiver of a message.
 */
public class MessageReceiver extends BusinessObject {

	private static final long serialVersionUID=20251022002L;

	/**
	 * A receiver is a user through userIdId or a chatbot through chatbotId, with receiverTypeId
	 * giving the kind of receipt.
	 */
	private static final String[] attributeNames={"messageId","userIdId","ReceiverTypeId","chatbotId"};

	private Long messageId;
	private Long userIdId;
	private Long receiverTypeId;
	private Long chatbotId;	// If this is a chatbot, its id, else null

	public MessageReceiver() {
	}

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// Only messageId and receiverTypeId are required. userIdId and chatbotId may both be null
		// as far as this check goes.
		checkNotNull("messageId",getMessageId());
		checkNotNull("receiverTypeId",getReceiverTypeId());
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
	 * Returns the message-id.
	 * @return the message-id
	 */
	public Long getMessageId() {
		return messageId;
	}

	/**
	 * Sets the message id.
	 * @param messageId the message id to set
	 */
	public void setMessageId(Long messageId) {
		this.messageId=messageId;
	}

	/**
	 * Sets the userId as recipient.
	 * @param userIdId the userId as recipient
	 */
	/**
	 * Returns the userId of the recipient.
	 * @return the userId, or null for a chatbot
	 */
	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId=userIdId;
	}

	/**
	 * Returns the receiver-type.
	 * @return the receiver type
	 */
	public Long getReceiverTypeId() {
		return receiverTypeId;
	}

	/**
	 * Sets the receiver-type.
	 * @param receiverTypeId the receiver-type to set
	 */
	public void setReceiverTypeId(Long receiverTypeId) {
		this.receiverTypeId=receiverTypeId;
	}

	/**
	 * Sets the chatbot id.
	 * @param chatbotId the chatbot id to set
	 */
	/**
	 * Returns the chatbot id.
	 * @return the chatbot id, or null for a user
	 */
	public Long getChatbotId() {
		return chatbotId;
	}

	public void setChatbotId(Long chatbotId) {
		this.chatbotId=chatbotId;
	}

}
