package welroren.secsignerext;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * A server certificate and server host name validator which
 * checks if the configured trusted certificates include or certify the given certificate.
 */
public class TrustedCertValidator implements TrustValidator {

	/** Set of fingerprints of certificates trusted to be used by the server. */
	private Set <CertFingerprint> trustedCerts;
	
	/** Object for validating certificate chains. */
	private ChainValidator chainValidator;		

	/**
	 * A validator that trusts the certificates of the key store.
	 *
	 * @throws IOException when the key store cannot be read.
	 */
	public static TrustedCertValidator forKeyStore(KeyStore trustStore) throws IOException {
		final List<byte[]> certs = new ArrayList<>();
		try {
			for (String alias : Collections.list(trustStore.aliases())) {
				final Certificate cert = trustStore.getCertificate(alias);
				if (null != cert) {
					certs.add(cert.getEncoded());
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot read the trust store: " + e.getMessage(), e);
		}
		return new TrustedCertValidator(certs);
	}

	/**
	 * Creates a checker that checks the hash of a passed certificate against a list of certificates that we trust.
	 *
	 * @param trustedCerts the encoded certificates to trust.
	 */
	@SuppressWarnings("unchecked")
	public TrustedCertValidator(List<byte[]> trustedCerts) {
		Hashtable trustedCertHashtable = new Hashtable<>();
		this.trustedCerts = new HashSet <CertFingerprint>();
		for (byte[] cs : trustedCerts) {
			try {
				// The fingerprint is added before parsing. A certificate that then fails to parse
				// is skipped for chains but still matches exactly in checkServerCertificates.
				this.trustedCerts.add(new CertFingerprint(cs));
				X509Cert cert = new X509Cert(cs, true);
				CertPathBuilder.addCertificate(trustedCertHashtable, cert, null, null, null);
				Logger.logNotice("Imported trusted cert " + cert.getSubject().getName() + " into CertificateListValidator");
			} catch (Exception ex) {
				Logger.error("Could not add the certs to the chain validator: " + ex.getMessage());
			}
		}
		// The chain validator knows only the certificates that parsed.
		this.chainValidator = new ChainValidator(new ValidationParams(trustedCertHashtable, null, null));
		Logger.logNotice("CertificateListValidator initialized with " + this.trustedCerts.size() + " certificates.");
	}
	
	/** Creates a trusted cert validator with an otherwise configured chain validator and
	 * an already calculated set of trusted certs.
	 * @param chainValidator the chain validator to use for cert chains.
	 * @param trustedCerts the set of fingerprints of the certificates to trust. */
	public TrustedCertValidator(ChainValidator chainValidator, Set <CertFingerprint>trustedCerts) {
		this.chainValidator = chainValidator;
		// The given set is used directly, not copied.
		this.trustedCerts = trustedCerts;
		Logger.logNotice("CertificateListValidator initialized with " + this.trustedCerts.size() + " certificates.");
	}

	/** @return the validator of the certificate chains, or null when only the trusted certificates themselves are accepted. */
	public ChainValidator getChainValidator() {
		return this.chainValidator;
	}

	@Override
	public void checkServerCertificates(X509Cert[] certChain, String hostName) throws IOException {
		X509Cert serverCert;
		byte[] serverCertFingerprint;
		X509Cert[] rest = null;
		try {
			// An empty or null chain fails here and is reported as unparsable.
			serverCert = certChain[0];
			serverCertFingerprint = serverCert.getEncoded();
			// rest stays null for a chain of one certificate.
			if (1 < certChain.length) {
				rest = new X509Cert[certChain.length - 1];
				System.arraycopy(certChain, 1, rest, 0, certChain.length - 1);
			}
		} catch (Exception e) {
			throw new IOException("The server has sent a cert chain that is not parsable: " + e);
		}
		// An exact match with a trusted certificate is accepted at once, without the chain and
		// host name checks below.
		if (null != trustedCerts && trustedCerts.contains(new CertFingerprint(serverCertFingerprint)))
		{
			Logger.logNotice("Server certificate of " + serverCert.getSubject().getName() + " is identical to a configured trusted certificate.");
		} else {
			// With no trusted certificates nothing can anchor a chain, so every certificate that
			// is not an exact match is rejected.
			boolean canValidate = null != trustedCerts && !trustedCerts.isEmpty();
			if (!canValidate) {
				throw new IOException("There were no trusted certs configured so the cert " + serverCert.getSubject().getName() + " can't be validated");
			} else if (null != this.chainValidator) {
				List errs = new ArrayList();
				ArrayList policyMappings = new ArrayList();
				boolean anyPolicyInhibit = false;
				boolean policyMap = true;
				boolean explicit = false;
				boolean policyRequire = false;
				// The intermediates come from the server's own chain: every element after the
				// first.
				this.chainValidator.setIntermediateCerts(rest);
				int res = this.chainValidator.validate(serverCert, new Date(), errs, policyMappings, anyPolicyInhibit, policyMap, explicit, policyRequire);
				// Only result 1 accepts; every other value rejects after logging the collected
				// errors.
				switch (res) {
					case 1: // certificate chain accepted
						String[] subjectAltNames = serverCert.getSubjectAltNames();
						// A validated chain still needs a subject alternative name matching the
						// host; the subject name is not consulted.
						for (String subjectAltName : subjectAltNames) {
							if (matchesHostName(hostName, subjectAltName)) {
								Logger.logNotice("Server certificate of " + serverCert.getSubject().getName() + " contains the subject name \"" + subjectAltName +
										"\" which matches the connected host name \"" + hostName + "\".");
								return;
							}
						} // for()
						throw new IOException(
							"Server certificate of " + Arrays.asList(subjectAltNames) + 
							" does not contain a subject name matching the connected host name \"" + 
							hostName + "\".");
					default:
						Logger.logWarning("Server certificate of " + serverCert.getSubject().getName() + " not accepted during certificate chain validation.");
						for (Object o : errs) {
							String errMsg = (String) o;
							Logger.logWarning(errMsg);
						}
						throw new IOException("Server certificate of " + serverCert.getSubject().getName() + " not accepted during certificate chain validation.");
				}
			} else throw new IOException("CertificateChainValidator is null");
		}
	} // checkServerCertificates(X509Cert[], String)

	/** Matches the given host name against something that it should match, such as in a host's
	 * TLS validation checks.
	 * @param hostName the host name to match.
	 * @param match the thing it should match.
	 * @return if the given host name matches the string.
	 */
	public static boolean matchesHostName(String hostName, String match) {
		boolean is = false;
		// The comparison is case-insensitive.
		String lowercaseMatch = match.toLowerCase();
		String lowercaseHost = hostName.toLowerCase();
		// The leading "*." is removed, and the host must then end with "." plus the rest.
		// "*.example.com" matches "a.example.com" and "a.b.example.com", but not "example.com".
		boolean tacitWildcard = lowercaseMatch.startsWith("*.");
		if (tacitWildcard)
			lowercaseMatch = lowercaseMatch.substring(2);
		// A name with no dot, or with a leading dot, never matches. For example, "*.com" leaves
		// "com" and is ignored.
		if (0 >= lowercaseMatch.indexOf('.')) {
			Logger.logWarning("Certified host name " + match +
				" ignored since it does not contain enough dots.");
		} else if (tacitWildcard)
			is = lowercaseHost.endsWith("." + lowercaseMatch);
		else
			is = lowercaseHost.equals(lowercaseMatch);
		return is;
	} // boolean matchesHostName(String, String)
	
} // class TrustedCertValidator
