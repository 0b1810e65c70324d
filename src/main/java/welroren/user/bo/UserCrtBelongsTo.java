/*
 * Links a certificate hash and an organisation to the user id the certificate belongs to, and
 * keeps a count of expiry notices. The hash is held as a Long. getIdName names the pair
 * hashCertificate and orgId, and isSimpleIdentifiable answers false. validate requires both of
 * those plus userIdId.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Which user id of an organisation a certificate (by its hash) belongs to, with how often its owner
 * was told about expiry.
 */
public class UserCrtBelongsTo extends Entity {
	private static final long serialVersionUID = 20261217032L;

	private static final String[] attributeNames = {
		"hashCertificate",
		"orgId",
		"userIdId",
		"informCount",
	};

	private Long hashCertificate;
	private Long orgId;
	private Long userIdId;
	private Long informCount;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// This is two attribute names joined by a comma, not one, and both also appear in
		// attributeNames.
		return "hashCertificate,orgId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("hashCertificate", getHashCertificate());
		checkNotNull("orgId", getOrgId());
		// informCount is left unchecked, so it may stay null until a count is set.
		checkNotNull("userIdId", getUserIdId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getHashCertificate() {
		return hashCertificate;
	}

	public void setHashCertificate(Long hashCertificate) {
		this.hashCertificate = hashCertificate;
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

	public Long getInformCount() {
		return informCount;
	}

	public void setInformCount(Long informCount) {
		this.informCount = informCount;
	}
}
