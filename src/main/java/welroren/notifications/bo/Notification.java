/*
 * Holds one notification of an organisation as a persistable entity. It may be addressed to a user
 * id, to a generic user group or to neither, and carries a type, text content and creation and
 * read dates. validate requires orgId and notificationType and bounds content; the two addressee
 * ids and the dates are not checked.
 */
package welroren.notifications.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A notification for a user id or for the members of a generic user group.
 */
public class Notification extends Entity {
	private static final long serialVersionUID = 20261217127L;

	private static final String[] attributeNames = {
		"orgId",
		"userIdId",
		"genericUserGroupId",
		"notificationType",
		"content",
		"dateCreated",
		"readDate",
	};

	private Long orgId;
	private Long userIdId;
	private Long genericUserGroupId;
	private String notificationType;
	private String content;
	/**
	 * The Date objects are kept as given, not copied; java.util.Date is mutable.
	 */
	private Date dateCreated;
	/**
	 * Stays null until setReadDate is called; nothing in this class sets it.
	 */
	private Date readDate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		// The type gets the same required-length check and limit, 100, as
		// NotificationConf.notificationType, so a type that fits one fits the other.
		checkRequiredLength("notificationType", getNotificationType(), 100);
		// content is only capped at 4000 characters.
		checkMaxLength("content", getContent(), 4000);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getReadDate() {
		return readDate;
	}

	public void setReadDate(Date readDate) {
		this.readDate = readDate;
	}
}
