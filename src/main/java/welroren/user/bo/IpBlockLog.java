/*
 * Records one blocked IP address for an organisation, with the time of the block and an optional
 * reason. validate requires the address within 100 characters and a blocked date, caps the reason
 * at 512 characters, and leaves orgId unchecked.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An IP address that was blocked, with when and why.
 */
public class IpBlockLog extends Entity {
	private static final long serialVersionUID = 20261217049L;

	private static final String[] attributeNames = {
		"orgId",
		"ipAddress",
		"blockedDate",
		"reason",
	};

	private Long orgId;
	private String ipAddress;
	private Date blockedDate;
	private String reason;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// The address uses the required-length check, unlike reason, which is only capped and may
		// be null.
		checkRequiredLength("ipAddress", getIpAddress(), 100);
		checkNotNull("blockedDate", getBlockedDate());
		checkMaxLength("reason", getReason(), 512);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Date getBlockedDate() {
		return blockedDate;
	}

	public void setBlockedDate(Date blockedDate) {
		this.blockedDate = blockedDate;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
