package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The current status of a user id (active, locked, ...) with who changed it and when.
 */
public class UserStatus extends Entity {
	private static final long serialVersionUID = 20261217003L;

	private static final String[] attributeNames = {
		"userIdId",
		"userStatusTypeId",
		"statusChangeDate",
		"statusDescription",
		"modifiedBy",
		"confirmedBy",
		"pinErrorCount",
	};

	private Long userIdId;
	private Long userStatusTypeId;
	private Date statusChangeDate;
	private String statusDescription;
	private Long modifiedBy;
	private Long confirmedBy;
	private Integer pinErrorCount;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
		checkNotNull("userStatusTypeId", getUserStatusTypeId());
		checkMaxLength("statusDescription", getStatusDescription(), 512);
	}

	/** Status type: active. */
	public static final long ACTIVE = 1L;
	/** Status type: locked (can be unlocked). */
	public static final long LOCKED = 2L;
	/** Status type: irrevocably locked. */
	public static final long REVOKED = 3L;
	/** Status type: frozen after too many failed logins. */
	public static final long FROZEN = 4L;
	/** Status type: migrated to another account. */
	public static final long MIGRATED = 9L;

	/** Whether the status is written without taking a row lock. */
	private transient boolean noLock;

	/**
	 * Marks this status to be read or written without a row lock.
	 */
	public void setNoLock() {
		this.noLock = true;
	}

	public boolean isNoLock() {
		return noLock;
	}

	/**
	 * Gets the display text of a status type.
	 *
	 * @param userStatusTypeId the status type
	 * @return the text, or "unknown (n)" for a type without text
	 */
	public static String getUserStatusAsString(int userStatusTypeId) {
		switch (userStatusTypeId) {
		case 1:
			return "active";
		case 2:
			return "locked";
		case 3:
			return "irrevocably locked";
		case 4:
			return "frozen";
		case 9:
			return "migrated";
		default:
			return "unknown (" + userStatusTypeId + ")";
		}
	}

	/**
	 * Gets the display text of the type of a status.
	 *
	 * @param status the status, may be <code>null</code>
	 * @return the text, "none" without a status or type
	 */
	public static String getUserStatusAsString(UserStatus status) {
		if (status == null || status.getUserStatusTypeId() == null) {
			return "none";
		}
		return getUserStatusAsString(status.getUserStatusTypeId().intValue());
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUserStatusTypeId() {
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId) {
		this.userStatusTypeId = userStatusTypeId;
	}

	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Date statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Long getConfirmedBy() {
		return confirmedBy;
	}

	public void setConfirmedBy(Long confirmedBy) {
		this.confirmedBy = confirmedBy;
	}

	public Integer getPinErrorCount() {
		return pinErrorCount;
	}

	public void setPinErrorCount(Integer pinErrorCount) {
		this.pinErrorCount = pinErrorCount;
	}
}
