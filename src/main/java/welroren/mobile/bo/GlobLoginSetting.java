/*
 * Stores, for one organisation, up to two identity provider ids: one for OIDC and one for SAML.
 * getIdentityProviderId picks the one that applies. validate asks only for orgId, so both provider
 * ids may be null.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The identity provider an organisation's login page sends users to (OIDC or SAML).
 */
public class GlobLoginSetting extends Entity {
	private static final long serialVersionUID = 20261217080L;

	private static final String[] attributeNames = {
		"orgId",
		"oidcIdentityProvId",
		"samlIdentityProvId",
	};

	private Long orgId;
	private Long oidcIdentityProvId;
	private Long samlIdentityProvId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
	}

	/**
	 * Gets the configured identity provider, OIDC before SAML.
	 */
	public Long getIdentityProviderId() {
		// OIDC wins when both ids are set. For example, oidc 5 and saml 9 give 5, oidc null and
		// saml 9 give 9, and both null give null.
		return oidcIdentityProvId != null ? oidcIdentityProvId : samlIdentityProvId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOidcIdentityProvId() {
		return oidcIdentityProvId;
	}

	public void setOidcIdentityProvId(Long oidcIdentityProvId) {
		this.oidcIdentityProvId = oidcIdentityProvId;
	}

	public Long getSamlIdentityProvId() {
		return samlIdentityProvId;
	}

	public void setSamlIdentityProvId(Long samlIdentityProvId) {
		this.samlIdentityProvId = samlIdentityProvId;
	}
}
