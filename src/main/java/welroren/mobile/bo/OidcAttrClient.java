/*
 * Joins an OIDC token attribute to an OIDC client by their two ids, one row per attribute a client
 * receives. Unlike the link entities that override getIdName, this one keeps the base
 * identification. validate requires both ids after the base checks.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A claim given to an OIDC client.
 */
public class OidcAttrClient extends Entity {
	private static final long serialVersionUID = 20261217068L;

	private static final String[] attributeNames = {
		"oidcTokenAttribId",
		"oidcClientId",
	};

	/**
	 * Id of the token attribute given to the client named by oidcClientId.
	 */
	private Long oidcTokenAttribId;
	private Long oidcClientId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("oidcTokenAttribId", getOidcTokenAttribId());
		checkNotNull("oidcClientId", getOidcClientId());
	}

	public Long getOidcTokenAttribId() {
		return oidcTokenAttribId;
	}

	public void setOidcTokenAttribId(Long oidcTokenAttribId) {
		this.oidcTokenAttribId = oidcTokenAttribId;
	}

	public Long getOidcClientId() {
		return oidcClientId;
	}

	public void setOidcClientId(Long oidcClientId) {
		this.oidcClientId = oidcClientId;
	}
}
