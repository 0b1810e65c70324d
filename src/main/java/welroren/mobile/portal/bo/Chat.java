package welroren.mobile.portal.bo;

import java.util.Date;
import java.util.List;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file
 */
public class Chat extends BusinessObject {

	/**
	 * Changing this value makes previously serialized Chat objects fail to deserialize.
	 */
	private static final long serialVersionUID=20250710001L;

	/**
	 * These are the persisted attributes returned by defAttributes; members, messages,
	 * deletedMessages, image and documents are not among them.
	 */
	private static final String[] attributeNames={"name","description","DateCreated","createdBy","dateChanged","modifiedBy","orgId"};

	private Long orgId;					// required
	private List<ChatMember> members;
	private List<Message> messages;
	private List<Message> deletedMessages;
	private Date dateChanged;			// When was it last changed?
	/**
	 * The array is stored and returned without copying, so later changes by the caller show up in
	 * this chat.
	 */
	private byte[] image;
	private List<PortalDocument> documents;	// Attached documents

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// orgId, name, createdBy and dateCreated are required, and name may have at most 255
		// characters. description may be null but is limited to 1024 characters.
		checkNotNull("orgId",getOrgId());
		checkRequiredLength("name",getName(),255);
		checkMaxLength("description",getDescription(),1024);
		// createdBy and dateCreated are read through the inherited getRefId and getCreatedDate,
		// not through fields of this class.
		checkNotNull("createdBy",getRefId());
		checkNotNull("dateCreated",getCreatedDate());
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
	 * Returns the organization id.
	 * @return the organization id
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Sets the organization id.
	 * @param orgId the organization id to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId=orgId;
	}

	/**
	 * Returns the members for this chat.
	 * @return the members for this chat
	 */
	public List<ChatMember> getMembers() {
		return members;
	}

	/**
	 * Sets the members for this chat.
	 * @param members the members to set
	 */
	public void setMembers(List<ChatMember> members) {
		this.members=members;
	}

	/**
	 * Returns the chat messages in this chat.
	 * @return the chat messages in this chat
	 */
	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * Sets the chat messages in this chat.
	 * @param messages the chat messages to set
	 */
	public void setMessages(List<Message> messages) {
		this.messages=messages;
	}

	/**
	 * Returns deleted chat messages in this chat.
	 * @return the delete chat messages in this chat
	 */
	public List<Message> getDeletedMessages() {
		return deletedMessages;
	}

	/**
	 * Sets the deleted chat messages in this chat.
	 * @param deletedMessages the deleted chat messages to set
	 */
	public void setDeletedMessages(List<Message> deletedMessages) {
		this.deletedMessages=deletedMessages;
	}

	/**
	 * Returns the date (and time) the chat was last changed.
	 * @return the date (and time) the chat was last changed
	 */
	public Date getDateChanged() {
		return dateChanged;
	}

	/**
	 * Sets the date (and time) the chat was last changed.
	 * @param dateChanged the date (and time) the chat was last changed
	 */
	public void setDateChanged(Date dateChanged) {
		this.dateChanged=dateChanged;
	}

	/**
	 * Returns the chat image in this chat.
	 * @return the chat image in this chat
	 */
	public byte[] getImage() {
		return image;
	}

	/**
	 * Sets the chat image in this chat.
	 * @param image the chat image to set
	 */
	public void setImage(byte[] image) {
		this.image=image;
	}

	/**
	 * Returns the attached documents in this chat.
	 * @return the attached documents in this chat
	 */
	public List<PortalDocument> getDocuments() {
		return documents;
	}

	/**
	 * Sets the attached documents in this chat.
	 * @param documents the attached documents to set
	 */
	public void setDocuments(List<PortalDocument> documents) {
		this.documents=documents;
	}

}
