/*
 * Holds an organisation's certificate-expiry warning setting as a day count and an active flag.
 * validate runs the inherited checks and then checks only orgId, so daysBefore and active,
 * including zero or negative day counts, are not checked here.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * When an organisation warns users about expiring certificates.
 */
public class UserCertExpWrn extends Entity {
	private static final long serialVersionUID = 20261217033L;

	private static final String[] attributeNames = {
		"orgId",
		"daysBefore",
		"active",
	};

	private Long orgId;
	private Long daysBefore;
	private Boolean active;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getDaysBefore() {
		return daysBefore;
	}

	public void setDaysBefore(Long daysBefore) {
		this.daysBefore = daysBefore;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
