package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * Collects the certificates chains are built from. An instance reads the trusted certificates of a configuration
 * archive (as DefaultSecPkiProvider creates it): the entries that are certificate files (.cer, .crt, .der, .pem).
 * The table helper below is what TrustedCertValidator uses.
 */
public class CertPathBuilder {

	/** The configuration archive holding the trusted certificates. */
	private ImageResources configSource;

	/** The trusted certificates, read on first use. */
	private ValidationParams validationParams;

	/** The fingerprints of the trusted certificates. */
	private final Set<CertFingerprint> trustedFingerprints = new HashSet<>();

	/** The checker of server certificates, created on first use. */
	private TrustedCertValidator session;

	/**
	 * @param configSource the configuration archive holding the trusted certificates.
	 */
	public CertPathBuilder(ImageResources configSource) {
		this.configSource = configSource;
	}

	/**
	 * @return the trusted certificates of the configuration archive, read on first use; a file that cannot be read
	 *         is logged and skipped.
	 */
	public synchronized ValidationParams getValidationParams() {
		if (null == validationParams) {
			final Hashtable<Object, Object> table = new Hashtable<>();
			for (String name : configSource.getEntryNames()) {
				final String lowerName = name.toLowerCase(Locale.ROOT);
				if (!(lowerName.endsWith(".cer") || lowerName.endsWith(".crt") || lowerName.endsWith(".der")
						|| lowerName.endsWith(".pem"))) {
					continue;
				}
				try {
					for (X509Cert cert : CertificateUtil.parseCertificates(configSource.getEntry(name).getBytes())) {
						addCertificate(table, cert, null, null, name);
						trustedFingerprints.add(new CertFingerprint(cert.getEncoded()));
					}
				} catch (ParseException | CertificateException2 e) {
					Logger.logWarning("Cannot read the trusted certificate file " + name + ": " + e.getMessage());
				}
			}
			validationParams = new ValidationParams(table, null, null);
		}
		return validationParams;
	}

	/**
	 * @return the checker of server certificates and host names against the trusted certificates, created on
	 *         first use.
	 */
	public synchronized TrustValidator getSession() {
		if (null == session) {
			final ValidationParams params = getValidationParams();
			session = new TrustedCertValidator(new ChainValidator(params), trustedFingerprints);
		}
		return session;
	}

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

	/**
	 * Reads trusted certificates from other data than the configuration archive, e.g. the content of
	 * a signed certificate stack.
	 *
	 * @param data the certificates: PEM text, a DER certificate or a PKCS#7 bundle.
	 * @param label a name of the data for the log lines.
	 * @return the trusted certificates; empty if the data holds none that can be read.
	 */
	public ValidationParams loadParams(byte[] data, String label) {
		final Hashtable<Object, Object> table = new Hashtable<>();
		try {
			for (X509Cert cert : CertificateUtil.parseCertificates(data)) {
				addCertificate(table, cert, null, null, label);
			}
		} catch (ParseException | CertificateException2 e) {
			Logger.logWarning("Cannot read the trusted certificates of " + label + ": " + e.getMessage());
		}
		return new ValidationParams(table, null, null);
	}
}
