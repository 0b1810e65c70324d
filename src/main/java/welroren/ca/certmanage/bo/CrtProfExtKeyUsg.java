/*
 * Stores one extended key usage of a certificate profile as an OID string. validate runs the
 * superclass checks and then requires the profile id and an OID of at most 255 characters. No
 * check here looks at the OID's format.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An extended key usage (by OID) of a certificate profile.
 */
public class CrtProfExtKeyUsg extends Entity {
	private static final long serialVersionUID = 20261217109L;

	private static final String[] attributeNames = {
		"certProfileId",
		"oid",
	};

	private Long certProfileId;
	private String oid;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("certProfileId", getCertProfileId());
		checkRequiredLength("oid", getOid(), 255);
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}
}
