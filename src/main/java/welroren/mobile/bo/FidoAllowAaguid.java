/*
 * Holds one authenticator model that an organisation allows. validate requires orgId and an aaguid
 * of at most 100 characters.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An authenticator model (AAGUID) an organisation allows.
 */
public class FidoAllowAaguid extends Entity {
	private static final long serialVersionUID = 20261217091L;

	private static final String[] attributeNames = {
		"orgId",
		"aaguid",
	};

	private Long orgId;
	private String aaguid;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		// Only the length is bounded. The text is not parsed as a UUID, and nothing here prevents
		// the same value from appearing twice for one organisation.
		checkRequiredLength("aaguid", getAaguid(), 100);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getAaguid() {
		return aaguid;
	}

	public void setAaguid(String aaguid) {
		this.aaguid = aaguid;
	}
}
