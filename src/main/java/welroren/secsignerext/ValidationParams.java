package welroren.secsignerext;

import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * What a chain validation starts from: the trusted certificates, further certificates to build
 * chains with, and the revocation lists to check against.
 */
public class ValidationParams {

	private final List<X509Cert> trustedCerts = new ArrayList<>();
	private final List<X509Cert> knownCerts = new ArrayList<>();
	private final List<X509CRL> crls = new ArrayList<>();

	/**
	 * @param trustedCerts the trusted certificates: the values of the table that are certificates.
	 * @param knownCerts further certificates that chains may be built with, or null.
	 * @param crls the revocation lists to check, or null to check no revocation.
	 */
	public ValidationParams(Hashtable<?, ?> trustedCerts, Collection<X509Cert> knownCerts, Collection<X509CRL> crls) {
		if (null != trustedCerts) {
			for (Object o : trustedCerts.values()) {
				if (o instanceof X509Cert) this.trustedCerts.add((X509Cert) o);
			}
		}
		if (null != knownCerts) this.knownCerts.addAll(knownCerts);
		if (null != crls) this.crls.addAll(crls);
	}

	public List<X509Cert> getTrustedCerts() {
		return trustedCerts;
	}

	public List<X509Cert> getKnownCerts() {
		return knownCerts;
	}

	public List<X509CRL> getCrls() {
		return crls;
	}
}
