package welroren.secsignerext;

import java.text.ParseException;
import java.util.Arrays;

/**
 * A unit that signs with one key and holds the certificate of that key. The key is held by the
 * unit's signer: a soft key (PKCS#12) here; smart-card units get theirs when the card is
 * inserted. A unit holds its key open until it is closed.
 */
public class SignUnit {

	/** The ID of the unit (e.g. of its SoftSignUnit row), or null for a temporary unit. */
	private Long id;

	/** The name of the unit for the log and the user. */
	private String name;

	/** The holder of the key, or null while the unit has none (no card inserted). */
	private SoftKeySigner signer;

	/**
	 * A unit whose key is held by the signer.
	 *
	 * @param id the ID of the unit, or null for a temporary unit.
	 */
	public SignUnit(Long id, String name, SoftKeySigner signer) {
		this.id = id;
		this.name = name;
		this.signer = signer;
	}

	/**
	 * Signs a hash with the key of the unit.
	 * <p>
	 * CrlRestHandler passes (true, false) for a CRL it declares sha256WithRSA (and its siblings),
	 * so the first flag asks for the DigestInfo encoding of PKCS#1 v1.5.
	 *
	 * @param inFile the data to be signed; hashed with alg when hash is null.
	 * @param hash the hash of the data, or null.
	 * @param alg the hash algorithm.
	 * @param encodeDigestInfo whether the PKCS#1 v1.5 signature is made over the DigestInfo
	 *          naming the hash algorithm, rather than over the bare hash.
	 * @param usePSS whether RSASSA-PSS (MGF1 over alg, salt as long as the hash) is used instead
	 *          of PKCS#1 v1.5.
	 * @param filename the name of the document, for the log, or null.
	 * @param supportBatchSigning whether the unit may collect several hashes before signing.
	 * @return the signature.
	 * @throws CertificateException2 when the unit holds no key or the key cannot sign.
	 */
	public byte[] sign(byte[] inFile, byte[] hash, HashAlgorithm alg, boolean encodeDigestInfo, boolean usePSS,
			String filename, boolean supportBatchSigning) throws CertificateException2 {
		if (null == signer) {
			throw new CertificateException2(true, "The sign unit " + this + " holds no key to sign with");
		}
		return signer.sign(inFile, hash, alg, encodeDigestInfo, usePSS, filename, supportBatchSigning);
	}

	/** The card holding the unit's key, or null while the unit has none. */
	public SignCard getSignCard() {
		return signer;
	}

	/** The certificate of the key first, then its chain; null while the unit holds no key. */
	public X509Cert[] getCertificates() {
		return null == signer ? null : signer.getAuthCerts();
	}

	/** The certificate of the key of the unit, or null when the unit holds none. */
	public X509Cert getCertificate() {
		final X509Cert[] certs = getCertificates();
		return null == certs || 0 == certs.length ? null : certs[0];
	}

	/**
	 * The certificate of the unit's encryption key where its card holds one besides the signature key
	 * (the authentication certificate), else null: then the unit decrypts with the key it signs with.
	 */
	public X509Cert getEncryptionCert() throws ServiceException, ParseException {
		if (null == signer) {
			return null;
		}
		final byte[] authCert = signer.getAuthCertBytes();
		return null == authCert || Arrays.equals(authCert, signer.getSignCertBytes()) ? null : new X509Cert(authCert);
	}

	/** The subject of the certificate of the unit. */
	public DistinguishedName getSubject() {
		final X509Cert cert = getCertificate();
		return null == cert ? null : cert.getSubject();
	}

	/** Whether the unit can sign now. */
	public boolean isAvailable() {
		return null != getCertificate();
	}

	/** Whether the key of the unit has been opened with its PIN or password. */
	public boolean isPinVerified() {
		return null != signer && signer.isPinVerified();
	}

	/** Releases the key of the unit; the unit cannot sign afterwards. */
	public void close() {
		if (null != signer) {
			signer.close();
			signer = null;
		}
		Logger.logInfo("Closed the sign unit " + this);
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + (null == name ? "" : name) + (null == id ? "" : ", ID " + id) + ")";
	}
}
