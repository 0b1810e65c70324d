package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 * <p>
 * This is for storing the flags needed by every chat-recipient (=user), for instance: pinned,
 * pinned-index, tag/label etc.
 */
public class ChatFlags extends BusinessObject {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID=20250807001L;

	private Long chatId;
	private Long userIdId;
	private Boolean pinned;
	private Integer pinnedIndex;
	private Integer labelTypeId;

	/**
	 * chatId and userIdId together form the key named by getIdName, so there is one flags row per
	 * chat and user.
	 */
	private static final String[] attributeNames={"chatId","userIdId","pinned","pinnedIndex","labelTypeId"};

	/**
	 * Returns the persisted attribute names.
	 * @return the attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Validations like maxlength, required etc for the Entity Object attributes
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// Every field is required, so even an unpinned chat needs explicit pinned, pinnedIndex and
		// labelTypeId values before it passes validation.
		checkNotNull("chatId",getChatId());
		checkNotNull("userIdId",getUserIdId());
		checkNotNull("pinned",getPinned());
		checkNotNull("pinnedIndex",getPinnedIndex());
		checkNotNull("labelTypeId",getLabelTypeId());
	}

	/**
	 * @return false
	 */
	@Override
	public boolean isIdentifiable() {
		// The row has no id of its own and is addressed by the pair returned from getIdName.
		return false;
	}
	
	@Override
	public String getIdName() {
		// The key is given as comma-separated field names, in this order.
		return "chatId,userIdId";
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
	 * Returns the recipient-id.
	 * @return the recipient-id
	 */
	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * Sets the recipient-id.
	 * @param userIdId the recipient-id to set
	 */
	public void setUserIdId(Long userIdId) {
		this.userIdId=userIdId;
	}

	/**
	 * Returns whether this chat is pinned for this recipient or not.
	 * @return whether this chat is pinned for this recipient or not
	 */
	public Boolean getPinned() {
		return pinned;
	}

	/**
	 * Sets whether this chat is pinned for this recipient or not.
	 * @param pinned whether this chat is pinned for this recipient or not
	 */
	public void setPinned(Boolean pinned) {
		this.pinned=pinned;
	}

	/**
	 * Returns the pinned-index of this chat for this recipient.
	 * @return the pinned-index of this chat for this recipient
	 */
	public Integer getPinnedIndex() {
		return pinnedIndex;
	}

	/**
	 * Sets the pinned-index of this chat for this recipient.
	 * @param pinnedIndex the pinned-index of this chat for this recipient
	 */
	public void setPinnedIndex(Integer pinnedIndex) {
		this.pinnedIndex=pinnedIndex;
	}

	/**
	 * Returns the label-id of this chat for this recipient.
	 * @return the labelType-id of this chat for this recipient
	 */
	public Integer getLabelTypeId() {
		return labelTypeId;
	}

	/**
	 * labelTypeId is an Integer here, while Message holds its labelTypeId as a Long.
	 */
	public void setLabelTypeId(Integer labelTypeId) {
		this.labelTypeId=labelTypeId;
	}

}
