package welroren.secsignerext;

import java.util.Arrays;

/**
 * The AlgorithmIdentifier of a signature made with a key algorithm over a digest. For RSA with
 * PKCS#1 v1.5 the identifier names the digest (sha256WithRSAEncryption and its siblings) and has
 * NULL parameters; other algorithms keep their identifier and take the digest's identifier as
 * parameters.
 */
public class SignatureAlgorithmId extends Asn1AlgorithmIdentifier {

	/** The digest identifiers and the PKCS#1 v1.5 RSA signature identifiers over them. */
	private static final byte[][][] RSA_WITH_DIGEST = {
		{ OidRegistry.SHA1, OidRegistry.bytes("1.2.840.113549.1.1.5") },
		{ OidRegistry.SHA224, OidRegistry.bytes("1.2.840.113549.1.1.14") },
		{ OidRegistry.SHA256, OidRegistry.SHA_RSA_OID },
		{ OidRegistry.SHA384, OidRegistry.bytes("1.2.840.113549.1.1.12") },
		{ OidRegistry.SHA512, OidRegistry.bytes("1.2.840.113549.1.1.13") },
	};

	private final Asn1AlgorithmIdentifier hashAlgorithm;

	/**
	 * @param signatureAlgorithm an RSA signature identifier (rsaEncryption or one of the
	 *          shaXWithRSAEncryption), or the identifier of another signature algorithm.
	 * @param hashAlgorithm the identifier of the digest.
	 */
	public SignatureAlgorithmId(OidRegistry signatureAlgorithm, Asn1AlgorithmIdentifier hashAlgorithm) {
		super(algorithmFor(signatureAlgorithm, hashAlgorithm), isRsa(signatureAlgorithm) ? Asn1Null.INSTANCE : hashAlgorithm);
		this.hashAlgorithm = hashAlgorithm;
	}

	/** The identifier of the digest the signature is made over. */
	public Asn1AlgorithmIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	private static boolean isRsa(OidRegistry algorithm) {
		if (Arrays.equals(OidRegistry.RSA_ENCRYPTION, algorithm.getOidBytes()))
			return true;
		for (byte[][] pair : RSA_WITH_DIGEST) {
			if (Arrays.equals(pair[1], algorithm.getOidBytes()))
				return true;
		}
		return false;
	}

	private static OidRegistry algorithmFor(OidRegistry signatureAlgorithm, Asn1AlgorithmIdentifier hashAlgorithm) {
		if (!isRsa(signatureAlgorithm))
			return signatureAlgorithm;
		for (byte[][] pair : RSA_WITH_DIGEST) {
			if (Arrays.equals(pair[0], hashAlgorithm.getAlgorithm().getOidBytes()))
				return OidRegistry.fromBytes(pair[1]);
		}
		throw new IllegalArgumentException("No RSA signature algorithm is known for the digest " + hashAlgorithm.getAlgorithm().getOid());
	}
}
