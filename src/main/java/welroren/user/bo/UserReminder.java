/*
 * Logs one reminder sent to a user id, with its type and when it was sent. Only userIdId is
 * required by validate, so reminderTypeId and dateSent may be null on a valid instance.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A reminder sent to a user id (for example about an expiring password).
 */
public class UserReminder extends Entity {
	private static final long serialVersionUID = 20261217047L;

	/**
	 * These are three persisted names, matching the three fields in order.
	 */
	private static final String[] attributeNames = {
		"userIdId",
		"reminderTypeId",
		"dateSent",
	};

	private Long userIdId;
	/**
	 * The type is a Long code with no null or range check here.
	 */
	private Long reminderTypeId;
	private Date dateSent;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getReminderTypeId() {
		return reminderTypeId;
	}

	public void setReminderTypeId(Long reminderTypeId) {
		this.reminderTypeId = reminderTypeId;
	}

	public Date getDateSent() {
		return dateSent;
	}

	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}
}
