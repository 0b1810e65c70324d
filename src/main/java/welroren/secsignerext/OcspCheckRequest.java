package welroren.secsignerext;

/**
 * A request to check a certificate: its validity period, its chain up to a trusted certificate and
 * its revocation status (OCSP). {@link DsmsService#checkCertificate} carries it out.
 */
public class OcspCheckRequest {

	private final X509Cert certificate;
	private boolean detailedCheck;

	/**
	 * @param certificate the certificate to check.
	 */
	public OcspCheckRequest(X509Cert certificate) {
		this.certificate = certificate;
	}

	public X509Cert getCertificate() {
		return certificate;
	}

	/**
	 * Whether the check is reported in detail: a failed check names every reason found for the
	 * rejection, not only the first.
	 */
	public boolean isDetailedCheck() {
		return detailedCheck;
	}

	public void setDetailedCheck(boolean detailedCheck) {
		this.detailedCheck = detailedCheck;
	}
}
