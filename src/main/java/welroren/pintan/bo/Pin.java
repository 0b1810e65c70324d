/*
 * Holds one PIN account row: the organisation and user id it belongs to, its account name, the
 * stored PIN value with its salt, and its creation and last-access times. defAttributes hands the
 * inherited Entity code the seven attribute names, and validate runs Entity's own checks before
 * checking these fields.
 */
package welroren.pintan.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;
import welroren.user.bo.UserId;

/**
 * A PIN account: an account name with a hashed PIN, belonging to a user id of an organisation.
 */
public class Pin extends Entity {
	private static final long serialVersionUID = 20261217096L;

	/**
	 * Names in the same order as the fields below. The one static array is returned for every
	 * instance, so changing its contents affects them all.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"userIdId",
		"extAccountName",
		"password",
		"salt",
		"dateCreated",
		"lastAccess",
	};

	private Long orgId;
	private Long userIdId;
	private String extAccountName;
	private String password;
	private String salt;
	private Date dateCreated;
	private Date lastAccess;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Entity's checks run first. Then orgId and userIdId must be set, and extAccountName goes
		// through checkRequiredLength with a limit of 255. Password and salt go through
		// checkMaxLength with limits of 512 and 255.
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkNotNull("userIdId", getUserIdId());
		checkRequiredLength("extAccountName", getExtAccountName(), 255);
		checkMaxLength("password", getPassword(), 512);
		checkMaxLength("salt", getSalt(), 255);
	}

	/**
	 * The user id the account belongs to.
	 */
	@Override
	public Long getUserId() {
		// Returns the raw id held in userIdId, the same value as getUserIdId, not a UserId object.
		return userIdId;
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

	public String getExtAccountName() {
		return extAccountName;
	}

	public void setExtAccountName(String extAccountName) {
		this.extAccountName = extAccountName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(Date lastAccess) {
		this.lastAccess = lastAccess;
	}
}
