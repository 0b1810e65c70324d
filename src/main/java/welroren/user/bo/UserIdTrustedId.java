/*
 * Records an identifier marked as trusted for a user id, with when it was added and when it was
 * last used. validate requires userIdId and passes trustedId to checkRequiredLength with a limit
 * of 255. Both dates are plain values that callers set.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A trusted external identifier (device or browser) of a user id.
 */
public class UserIdTrustedId extends Entity {
	private static final long serialVersionUID = 20261217046L;

	private static final String[] attributeNames = {
		"userIdId",
		"trustedId",
		"dateCreated",
		"lastUsed",
	};

	private Long userIdId;
	private String trustedId;
	private Date dateCreated;
	/**
	 * lastUsed is not updated by this class; it changes only through setLastUsed.
	 */
	private Date lastUsed;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
		// dateCreated and lastUsed are not examined, so either may be null.
		checkRequiredLength("trustedId", getTrustedId(), 255);
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getTrustedId() {
		return trustedId;
	}

	public void setTrustedId(String trustedId) {
		this.trustedId = trustedId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(Date lastUsed) {
		this.lastUsed = lastUsed;
	}
}
