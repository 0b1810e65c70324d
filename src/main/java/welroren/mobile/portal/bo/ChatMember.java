package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file
 * <p>
 * Chat Member is used to hold all members of Chat (chat can have more than two participants)
 */
public class ChatMember extends BusinessObject {

	private static final long serialVersionUID=20251022001L;

	/**
	 * A member row names either a user through userIdId or a chatbot through chatbotId.
	 */
	private static final String[] attributeNames={"chatId","userIdId","chatbotId"};

	private Long chatId;
	private Long userIdId;
	private Long chatbotId;	// If this is a chatbot, its id, else null

	public ChatMember() {
	}

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// Only chatId is required. userIdId and chatbotId may both be null as far as this check
		// goes, so the user-or-chatbot rule is not enforced here.
		checkNotNull("chatId",getChatId());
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
	 * Returns the id of this chat member.
	 * @return the id of this chat member
	 */
	public Long getChatMemberId() {
		// This is the inherited id under a member-specific name. It holds no separate value.
		return getId();
	}

	/**
	 * Returns the chat-id.
	 * @return the chat-id
	 */
	public Long getChatId() {
		return chatId;
	}

	/**
	 * Sets the chat-id.
	 * @param chatId the chat-id to set
	 */
	public void setChatId(Long chatId) {
		this.chatId=chatId;
	}

	/**
	 * Returns the user-id of the chat member (or null if this is a chatbot).
	 * @return the user-id the chat member
	 */
	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * Sets the user-id of the chat member.
	 * @param userIdId the user-id to set
	 */
	public void setUserIdId(Long userIdId) {
		this.userIdId=userIdId;
	}

	/**
	 * Returns the chatbot-id of the chat member (or null if this is a human).
	 * @return the chatbot-id the chat member
	 */
	public Long getChatbotId() {
		return chatbotId;
	}

	/**
	 * Sets the chatbot-id of the chat member (or null if this is a human).
	 * @param chatbotId the chatbot-id to set
	 */
	public void setChatbotId(Long chatbotId) {
		this.chatbotId=chatbotId;
	}

}
