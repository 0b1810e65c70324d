/*
 * Records one licence id string an organisation held, tied to it by orgId. validate requires orgId
 * and a licenceId of at most 255 characters, checked through checkRequiredLength.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A licence id an organisation used before.
 */
public class LicenceOldIds extends Entity {
	private static final long serialVersionUID = 20261217092L;

	private static final String[] attributeNames = {
		"orgId",
		"licenceId",
	};

	private Long orgId;
	/**
	 * A text id, unlike the numeric ids of the other entities in this package.
	 */
	private String licenceId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("licenceId", getLicenceId(), 255);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getLicenceId() {
		return licenceId;
	}

	public void setLicenceId(String licenceId) {
		this.licenceId = licenceId;
	}
}
