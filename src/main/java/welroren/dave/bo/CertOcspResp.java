/*
 * Holds a certificate and the OCSP response fetched for it, both as raw bytes, plus a creation
 * date, and lists them as attributes for the inherited Entity handling. The record has no single
 * id: it is identified by the pair issuerId and serialNumber, which getIdName reports and
 * isSimpleIdentifiable confirms by returning false. validate requires both parts of that key.
 */
package welroren.dave.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A certificate with the OCSP response that was fetched for it, keyed by issuer and serial number.
 */
public class CertOcspResp extends Entity {
	private static final long serialVersionUID = 20261217125L;

	/**
	 * Attribute names in the order defAttributes returns them; each one matches a field declared
	 * below.
	 */
	private static final String[] attributeNames = {
		"issuerId",
		"serialNumber",
		"certificateBytes",
		"ocspResponseBytes",
		"dateCreated",
	};

	private Long issuerId;
	private String serialNumber;
	private byte[] certificateBytes;
	private byte[] ocspResponseBytes;
	private Date dateCreated;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Composite key given as both attribute names joined by a comma, in line with
		// isSimpleIdentifiable returning false.
		return "issuerId,serialNumber";
	}

	@Override
	public void validate() throws MaxLengthException {
		// Inherited checks run first; then issuerId must be set and serialNumber must be present
		// within 255 characters.
		super.validate();
		checkNotNull("issuerId", getIssuerId());
		checkRequiredLength("serialNumber", getSerialNumber(), 255);
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(Long issuerId) {
		this.issuerId = issuerId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public byte[] getCertificateBytes() {
		return certificateBytes;
	}

	public void setCertificateBytes(byte[] certificateBytes) {
		// Stores the caller's array itself, not a copy, so later changes to that array show
		// through here.
		this.certificateBytes = certificateBytes;
	}

	public byte[] getOcspResponseBytes() {
		return ocspResponseBytes;
	}

	public void setOcspResponseBytes(byte[] ocspResponseBytes) {
		this.ocspResponseBytes = ocspResponseBytes;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
