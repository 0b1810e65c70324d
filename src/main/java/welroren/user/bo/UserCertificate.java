/*
 * Keeps one certificate of a user id as raw bytes with its hash, serial number, issuer and subject
 * names and several reference ids. The owning UserId object can be attached through setUserId,
 * which also copies its id into userIdId. That object is transient, while userIdId is one of the
 * attributes. validate runs the inherited checks, checks userIdId and certificateTypeId and caps
 * the three string fields.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A certificate of a user id (signature or authentication), stored with its hash, issuer and source.
 */
public class UserCertificate extends Entity {
	private static final long serialVersionUID = 20261217031L;

	private static final String[] attributeNames = {
		"userIdId",
		"certificateTypeId",
		"certificate",
		"hashCertificate",
		"serialNumber",
		"issuerCommonName",
		"subjectCommonName",
		"trustedCAId",
		"certProfileId",
		"softSignUnitId",
		"userCertSourceId",
		"revocationDate",
	};

	private Long userIdId;
	private Long certificateTypeId;
	private byte[] certificate;
	private Long hashCertificate;
	private String serialNumber;
	private String issuerCommonName;
	private String subjectCommonName;
	private Long trustedCAId;
	private Long certProfileId;
	private Long softSignUnitId;
	private Long userCertSourceId;
	private Date revocationDate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * serialNumber is capped at 100 characters, issuerCommonName and subjectCommonName at 255;
	 * revocationDate, the certificate bytes and the reference ids are not checked.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
		checkNotNull("certificateTypeId", getCertificateTypeId());
		checkMaxLength("serialNumber", getSerialNumber(), 100);
		checkMaxLength("issuerCommonName", getIssuerCommonName(), 255);
		checkMaxLength("subjectCommonName", getSubjectCommonName(), 255);
	}

	/** The owning user id, when loaded. */
	private transient UserId userId;

	/**
	 * Sets the owning user id and its id.
	 *
	 * @param userId the user id
	 */
	public void setUserId(UserId userId) {
		// Example: a UserId whose getId() is 42 sets userIdId to 42; null clears both fields, and
		// a UserId with no id yet leaves userIdId null, which validate's check on userIdId then
		// sees.
		this.userId = userId;
		this.userIdId = userId == null ? null : userId.getId();
	}

	/**
	 * Returns null after deserialization, or when only setUserIdId was used, since the field is
	 * transient and set only by setUserId.
	 */
	public UserId getUserIdBo() {
		return userId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * Changes only the id; a UserId attached earlier through setUserId stays in place even if its
	 * id differs.
	 */
	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getCertificateTypeId() {
		return certificateTypeId;
	}

	public void setCertificateTypeId(Long certificateTypeId) {
		this.certificateTypeId = certificateTypeId;
	}

	/**
	 * The same array is returned, not a copy, so writing into it changes the stored certificate.
	 */
	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public Long getHashCertificate() {
		return hashCertificate;
	}

	public void setHashCertificate(Long hashCertificate) {
		this.hashCertificate = hashCertificate;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getIssuerCommonName() {
		return issuerCommonName;
	}

	public void setIssuerCommonName(String issuerCommonName) {
		this.issuerCommonName = issuerCommonName;
	}

	public String getSubjectCommonName() {
		return subjectCommonName;
	}

	public void setSubjectCommonName(String subjectCommonName) {
		this.subjectCommonName = subjectCommonName;
	}

	public Long getTrustedCAId() {
		return trustedCAId;
	}

	public void setTrustedCAId(Long trustedCAId) {
		this.trustedCAId = trustedCAId;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public Long getSoftSignUnitId() {
		return softSignUnitId;
	}

	public void setSoftSignUnitId(Long softSignUnitId) {
		this.softSignUnitId = softSignUnitId;
	}

	public Long getUserCertSourceId() {
		return userCertSourceId;
	}

	public void setUserCertSourceId(Long userCertSourceId) {
		this.userCertSourceId = userCertSourceId;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}
}
