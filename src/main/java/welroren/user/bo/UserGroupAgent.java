/*
 * Records that one user id acts for one user group, optionally within a validity window. validate
 * requires both ids. validFrom and validUntil may each be null, and nothing here compares them
 * with each other or with the current time.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A user id that acts for a user group (for example as an absence delegate).
 */
public class UserGroupAgent extends Entity {
	private static final long serialVersionUID = 20261217019L;

	/**
	 * These are the four persisted names, in the order of the fields below.
	 */
	private static final String[] attributeNames = {
		"userGroupId",
		"userIdId",
		"validFrom",
		"validUntil",
	};

	private Long userGroupId;
	private Long userIdId;
	private Date validFrom;
	private Date validUntil;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userGroupId", getUserGroupId());
		// The dates go through super.validate only; this override adds no checks of its own on
		// them.
		checkNotNull("userIdId", getUserIdId());
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}
}
