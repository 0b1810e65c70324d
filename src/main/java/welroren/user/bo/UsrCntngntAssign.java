/*
 * Assigns one user id to one user contingent, with a flag for whether the assignment is confirmed.
 * getIdName names the pair userContingentId and userIdID, and isSimpleIdentifiable answers false.
 * validate requires both ids.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Assignment of a user id to a user contingent.
 */
public class UsrCntngntAssign extends Entity {
	private static final long serialVersionUID = 20261217029L;

	private static final String[] attributeNames = {
		"userContingentId",
		"userIdID",
		"confirmed",
	};

	private Long userContingentId;
	/**
	 * The field is spelled userIdID, matching its entry in attributeNames and the getIdName
	 * string.
	 */
	private Long userIdID;
	private Boolean confirmed;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "userContingentId,userIdID";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userContingentId", getUserContingentId());
		checkNotNull("userIdID", getUserIdID());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	/**
	 * A primitive argument picks this overload and is boxed. The Boolean overload below also
	 * accepts null, and getConfirmed returns null until either overload is called.
	 */
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public Long getUserContingentId() {
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId) {
		this.userContingentId = userContingentId;
	}

	public Long getUserIdID() {
		return userIdID;
	}

	public void setUserIdID(Long userIdID) {
		this.userIdID = userIdID;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
	}
}
