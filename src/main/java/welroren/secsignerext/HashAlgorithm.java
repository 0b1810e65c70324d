package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest together with the object identifiers that name it in signatures.
 */
public class HashAlgorithm {

	private final String name;
	private final OidRegistry oid;
	private final OidRegistry ecdsaOid;
	private final MessageDigest md;

	/**
	 * Creates the digest of the given JCA name, e.g. "SHA-256".
	 * @param oid the content octets of the digest's object identifier.
	 * @param ecdsaOid the content octets of the identifier of ECDSA with this digest.
	 */
	public HashAlgorithm(String name, byte[] oid, byte[] ecdsaOid) {
		this.name = name;
		this.oid = OidRegistry.fromBytes(oid);
		this.ecdsaOid = OidRegistry.fromBytes(ecdsaOid);
		try {
			this.md = MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("The hash algorithm " + name + " is not available: " + e.getMessage(), e);
		}
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	/** Completes the hash and resets this digest for the next data. */
	public byte[] digest() {
		return md.digest();
	}

	public void reset() {
		md.reset();
	}

	/** The JCA name, e.g. "SHA-256". */
	public String getName() {
		return name;
	}

	/** The XML Signature URI of the digest, e.g. "http://www.w3.org/2001/04/xmlenc#sha256"; null if it has none. */
	public String getUri() {
		switch (name) {
			case "SHA-1": return "http://www.w3.org/2000/09/xmldsig#sha1";
			case "SHA-256": return "http://www.w3.org/2001/04/xmlenc#sha256";
			case "SHA-384": return "http://www.w3.org/2001/04/xmldsig-more#sha384";
			case "SHA-512": return "http://www.w3.org/2001/04/xmlenc#sha512";
			default: return null;
		}
	}

	/** The object identifier of the digest. */
	public OidRegistry getOid() {
		return oid;
	}

	/** The object identifier of the digest. */
	public OidRegistry getAlgorithm() {
		return oid;
	}

	/** The object identifier of ECDSA signatures over this digest. */
	public OidRegistry getEcdsaAlgorithm() {
		return ecdsaOid;
	}

	/**
	 * The parameters of the digest's AlgorithmIdentifier: NULL, as PKCS#1 DigestInfo and the RSA
	 * signature algorithm identifiers carry them.
	 */
	public AsnObject getParams() {
		return Asn1Null.INSTANCE;
	}

	/** The length of a hash in bytes. */
	public int getDigestLength() {
		return md.getDigestLength();
	}

	/** The RSA-PSS salt length that goes with this digest: the length of a hash. */
	public int getSaltLength() {
		return md.getDigestLength();
	}

	/**
	 * The digest with the object identifier.
	 * @throws java.text.ParseException for an identifier of no supported digest.
	 */
	public static HashAlgorithm forOid(OidRegistry oid) throws java.text.ParseException {
		final byte[][][] known = { { OidRegistry.SHA1, OidRegistry.ECDSA_SHA1 }, { OidRegistry.SHA224, OidRegistry.ECDSA_SHA224 },
				{ OidRegistry.SHA256, OidRegistry.ECDSA_SHA256 }, { OidRegistry.SHA384, OidRegistry.ECDSA_SHA384 },
				{ OidRegistry.SHA512, OidRegistry.ECDSA_SHA512 }, { OidRegistry.SHA3_256, OidRegistry.ECDSA_SHA3_256 },
				{ OidRegistry.SHA3_384, OidRegistry.ECDSA_SHA3_384 }, { OidRegistry.SHA3_512, OidRegistry.ECDSA_SHA3_512 } };
		final String[] names = { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-256", "SHA3-384", "SHA3-512" };
		for (int i = 0; i < names.length; i++)
			if (oid.matches(known[i][0])) return new HashAlgorithm(names[i], known[i][0], known[i][1]);
		throw new java.text.ParseException("Unsupported hash algorithm " + oid, 0);
	}

	/** The number of the digest in the hash archive (EvidenceRecord.TS_ALG_*), 0 for another digest. */
	public int getAlgorithmId() {
		return oid.matches(OidRegistry.SHA256) ? EvidenceRecord.TS_ALG_SHA256 : oid.matches(OidRegistry.SHA1) ? EvidenceRecord.TS_ALG_SHA1 : 0;
	}

	/** Returns a new digest of the same algorithm. */
	public HashAlgorithm newInstance() {
		return new HashAlgorithm(name, oid.getOidBytes(), ecdsaOid.getOidBytes());
	}

	@Override
	public String toString() {
		return name;
	}
}
