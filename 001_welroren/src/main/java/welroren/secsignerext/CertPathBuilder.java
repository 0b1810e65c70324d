package welroren.secsignerext;

import java.util.Date;
import java.util.Hashtable;

/**
 * Collects the certificates chains are built from. In progress: the loader instances that DefaultSecPkiProvider
 * and SecSignerApplication create (constructor, getValidationParams, getSession, getDefaultParams, getTrustStore)
 * are still to come; the table helper below is what TrustedCertValidator uses.
 */
public class CertPathBuilder {

	/**
	 * Adds a certificate to a table of trusted certificates, as ValidationParams reads it.
	 *
	 * @param table the table, keyed by the certificate's fingerprint unless a key is given.
	 * @param cert the certificate.
	 * @param key the key to store the certificate under, or null for its fingerprint.
	 * @param validAt a date the certificate must be valid at, or null to take it whatever its validity.
	 * @param label a name for the log line, or null for none.
	 * @throws CertificateException2 if the certificate is not valid at the given date.
	 */
	public static void addCertificate(Hashtable<Object, Object> table, X509Cert cert, Object key, Date validAt, String label)
			throws CertificateException2 {
		if (null != validAt && (validAt.before(cert.getNotBefore()) || validAt.after(cert.getNotAfter())))
			throw new CertificateException2(false, "The certificate " + cert.getSubject().getName() + " is not valid at " + validAt);
		table.put(null == key ? new CertFingerprint(cert.getEncoded()) : key, cert);
		if (null != label)
			Logger.logInfo("Added trusted certificate " + label + ": " + cert.getSubject().getName());
	}
}
