package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 * <p>
 * This is for storing the flags needed by every message-recipient (=user), for instance: isRead,
 * isMarked/Flagged, tag/label etc.
 */
public class MessageFlags extends BusinessObject {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID=20250807001L;

	private Long messageId;
	private Long userIdId;
	private Boolean isRead;
	private Boolean isMarked;
	private Integer labelTypeId;

	/**
	 * messageId and userIdId form the key named by getIdName, giving one flags row per message and
	 * recipient.
	 */
	private static final String[] attributeNames={"messageId","userIdId","IsRead","IsMarked","labelTypeId"};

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
		// All five fields are required, so a fresh row needs explicit false values for isRead and
		// isMarked, not null.
		checkNotNull("messageId",getMessageId());
		checkNotNull("userIdId",getUserIdId());
		checkNotNull("isRead",getIsRead());
		checkNotNull("isMarked",getIsMarked());
		checkNotNull("labelTypeId",getLabelTypeId());
	}

	/**
	 * @return false
	 */
	@Override
	public boolean isIdentifiable() {
		// A flags row has no id of its own and is addressed by the pair from getIdName.
		return false;
	}
	
	@Override
	public String getIdName() {
		// The key is given as comma-separated field names, in this order.
		return "messageId,userIdId";
	}

	/**
	 * Returns the message-id.
	 * @return the message-id
	 */
	public Long getMessageId() {
		return messageId;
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
	 * Returns whether the message for this recipient is read or not.
	 * @return whether the message for this recipient is read or not
	 */
	public Boolean getIsRead() {
		return isRead;
	}

	/**
	 * Returns whether the message for this recipient is marked or not.
	 * @return whether the message for this recipient is marked or not
	 */
	public Boolean getIsMarked() {
		return isMarked;
	}

	/**
	 * Returns the label-id of the message for this recipient.
	 * @return the labelType-id of the message for this recipient
	 */
	public Integer getLabelTypeId() {
		return labelTypeId;
	}

}
