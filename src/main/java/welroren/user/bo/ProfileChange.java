package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;

/**
 * One entry of the profile history of a user: what kind of change (e.g. 2 signature image
 * created, 3 signature image deleted) was made, by whom and when, with the old and new value
 * where the change has one.
 */
public class ProfileChange extends Entity {
	private static final long serialVersionUID = 20261217020L;

	private static final String[] attributeNames = {
		"userIdId",
		"profileChangeTypeId",
		"oldValue",
		"newValue",
		"changedBy",
		"details",
		"dateCreated",
	};

	private Long userIdId;
	private Long profileChangeTypeId;
	private String oldValue;
	private String newValue;
	private Long changedBy;
	private String details;
	private Date dateCreated;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getProfileChangeTypeId() {
		return profileChangeTypeId;
	}

	public void setProfileChangeTypeId(Long profileChangeTypeId) {
		this.profileChangeTypeId = profileChangeTypeId;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public Long getChangedBy() {
		return changedBy;
	}

	public void setChangedBy(Long changedBy) {
		this.changedBy = changedBy;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
