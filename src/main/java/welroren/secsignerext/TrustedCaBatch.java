package welroren.secsignerext;

import java.util.List;

import welroren.secpki.bo.TrustedCACerts;

/**
 * A batch of trusted CA certificates to import together ({@link TrustedCaDao#importCertificates}).
 */
public class TrustedCaBatch {

	private List<TrustedCACerts> certificates;

	public List<TrustedCACerts> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<TrustedCACerts> certificates) {
		this.certificates = certificates;
	}
}
