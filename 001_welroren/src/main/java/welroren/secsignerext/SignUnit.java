package welroren.secsignerext;

/**
 * A unit that signs with one key and holds the certificate of that key: a soft key in the database
 * or a file, or a key on a smart card or in an HSM. A unit holds its key open until it is closed.
 */
public abstract class SignUnit {

	/** The ID of the unit (e.g. of its SoftSignUnit row), or null for a temporary unit. */
	private Long id;

	/** The name of the unit for the log and the user. */
	private String name;

	protected SignUnit() {
	}

	protected SignUnit(Long id, String name) {
		this.id = id;
		this.name = name;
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
	 */
	public abstract byte[] sign(byte[] inFile, byte[] hash, HashAlgorithm alg, boolean encodeDigestInfo, boolean usePSS,
			String filename, boolean supportBatchSigning) throws ServiceException;

	/** The certificate of the key first, then its chain. */
	public abstract X509Cert[] getCertificates();

	/** The certificate of the key of the unit, or null when the unit holds none. */
	public X509Cert getCertificate() {
		final X509Cert[] certs = getCertificates();
		return null == certs || 0 == certs.length ? null : certs[0];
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

	/** Releases the key of the unit; the unit cannot sign afterwards. */
	public void close() {
		Logger.logInfo("Closed the sign unit " + this);
	}

	public Long getId() {
		return id;
	}

	protected void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + (null == name ? "" : name) + (null == id ? "" : ", ID " + id) + ")";
	}
}
