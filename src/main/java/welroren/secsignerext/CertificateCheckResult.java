package welroren.secsignerext;

import java.util.Date;

/**
 * The result of the certificate check of a sign unit (see SignUnitSecPKIConnector.checkCertificate):
 * the status code, the time until which the certificate can be used, the certificate, the
 * certificate of the revocation source and the name of the certificate for messages.
 * <p>
 * Status codes: 1 not valid (period or chain), 2 revocation status unknown, 3 revoked, 4 good by
 * the revocation source, 5 not valid after the validity date, 6 validity finding without date,
 * 7 checked without revocation or validity finding.
 */
public class CertificateCheckResult {

	private final Date validTime;
	private final byte[] certificate;
	private final byte[] revocationCert;
	private final String certName;
	private final boolean ca;
	private final int status;

	public CertificateCheckResult(Date validTime, byte[] certificate, byte[] revocationCert, String certName, boolean ca, int status) {
		this.validTime = validTime;
		this.certificate = certificate;
		this.revocationCert = revocationCert;
		this.certName = certName;
		this.ca = ca;
		this.status = status;
	}

	public Date getValidTime() {
		return validTime;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public byte[] getRevocationCert() {
		return revocationCert;
	}

	public String getCertName() {
		return certName;
	}

	public boolean isCa() {
		return ca;
	}

	public int getStatus() {
		return status;
	}
}
