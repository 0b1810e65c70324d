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

	/** Returns a new digest of the same algorithm. */
	public HashAlgorithm newInstance() {
		return new HashAlgorithm(name, oid.getOidBytes(), ecdsaOid.getOidBytes());
	}

	@Override
	public String toString() {
		return name;
	}
}
