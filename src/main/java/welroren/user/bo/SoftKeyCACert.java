/*
 * Stores a certificate as raw bytes with a numeric hash and creation date for one user id.
 * validate runs the inherited checks and then checks only userIdId.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A CA certificate issued to a user id's soft key.
 */
public class SoftKeyCACert extends Entity {
	private static final long serialVersionUID = 20261217034L;

	private static final String[] attributeNames = {
		"userIdId",
		"certificate",
		"hashCertificate",
		"dateCreated",
	};

	private Long userIdId;
	private byte[] certificate;
	private Long hashCertificate;
	private Date dateCreated;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	/**
	 * Returns the stored array itself, so writing into it changes the entity's certificate; the
	 * setter likewise keeps the caller's array.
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

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
