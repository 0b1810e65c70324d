/*
 * Joins a SAML identity provider of an organisation to a generic user group as a persistable
 * entity; validate requires all three ids.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A generic user group users logging in through a SAML identity provider join automatically.
 */
public class SamlAutoGroup extends Entity {
	private static final long serialVersionUID = 20261217074L;

	private static final String[] attributeNames = {
		"orgId",
		"idpId",
		"genericUserGroupId",
	};

	private Long orgId;
	/**
	 * validate only tests each id for null; no check ties idpId or genericUserGroupId to orgId.
	 */
	private Long idpId;
	private Long genericUserGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkNotNull("idpId", getIdpId());
		checkNotNull("genericUserGroupId", getGenericUserGroupId());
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

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}
