/*
 * Assigns a contingent user type to an OIDC identity provider of an organisation, for users
 * arriving through it. It is shaped like OidcAutoGroup, but the third id is cntngntUserTypeId
 * instead of a group id. validate requires all three ids after the base checks.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A contingent user type users logging in through an OIDC identity provider get automatically.
 */
public class OidcAutoType extends Entity {
	private static final long serialVersionUID = 20261217072L;

	private static final String[] attributeNames = {
		"orgId",
		"idpId",
		"cntngntUserTypeId",
	};

	private Long orgId;
	private Long idpId;
	private Long cntngntUserTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// Nothing here stops one provider from having several rows.
		checkNotNull("orgId", getOrgId());
		checkNotNull("idpId", getIdpId());
		checkNotNull("cntngntUserTypeId", getCntngntUserTypeId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getIdpId() {
		return idpId;
	}

	public void setIdpId(Long idpId) {
		this.idpId = idpId;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}
}
