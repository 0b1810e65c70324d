/*
 * Stores one certificate as bytes for an organization and owner email, with validity dates and an
 * active flag. validate runs the inherited checks first, then requires orgId, an owner email of up
 * to 255 characters and the active flag.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class CollectedCert extends BusinessObject {
	private static final long serialVersionUID = 20250207002L;
	private Long orgId;
	private String certOwnerEmail;
	private byte[] cert;
	private java.util.Date validNotBefore;
	private java.util.Date validNotAfter;
	private Boolean active;

	/**
	 * dateChanged, dateCreated, modifiedBy and createdBy have no field here; validNotBefore and
	 * validNotAfter can be set but have no getter in this class.
	 */
	private static final String[] attributeNames =
			new String[] {
					"orgId","certOwnerEmail","cert","validNotBefore","validNotAfter","dateChanged","dateCreated",
					"modifiedBy", "createdBy", "active"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Any check that throws ends validation, so a missing orgId is reported before a bad email,
	 * and the email before a missing active flag.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("certOwnerEmail", getCertOwnerEmail(), 255);
		checkNotNull("active", getActive());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getCertOwnerEmail() {
		return certOwnerEmail;
	}

	public void setCertOwnerEmail(String certOwnerEmail) {
		this.certOwnerEmail = certOwnerEmail;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes this object.
	 */
	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	public void setValidNotBefore(Date validNotBefore) {
		this.validNotBefore = validNotBefore;
	}

	public void setValidNotAfter(Date validNotAfter) {
		this.validNotAfter = validNotAfter;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
