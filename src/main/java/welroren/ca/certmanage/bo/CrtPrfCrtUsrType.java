/*
 * Links a certificate profile to a contingent user type as a row identified by both ids together
 * rather than by a single id: getIdName names both attributes and isSimpleIdentifiable returns
 * false. validate, after the superclass checks, rejects a link with either id unset.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A contingent user type a certificate profile is for.
 */
public class CrtPrfCrtUsrType extends Entity {
	private static final long serialVersionUID = 20261217108L;

	private static final String[] attributeNames = {
		"certProfileId",
		"cntngntUserTypeId",
	};

	private Long certProfileId;
	private Long cntngntUserTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Comma-joined with no space, in the same order as attributeNames.
	 */
	@Override
	public String getIdName() {
		return "certProfileId,cntngntUserTypeId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("certProfileId", getCertProfileId());
		checkNotNull("cntngntUserTypeId", getCntngntUserTypeId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}
}
