package welroren.secsignerext;

/**
 * A private key that signs hashes, e.g. for JSON Web Signatures.
 */
public interface KeyDecryptor {

	/** Whether the key is an elliptic curve key rather than an RSA key. */
	boolean isEcc() throws ServiceException;

	/**
	 * Signs a hash with PKCS#1 v1.5 padding.
	 * @param hash the hash to sign.
	 * @param digestInfo the DER DigestInfo of the hash, as DigestEncoder.encodeDigestInfo makes it.
	 * @param hashAlgorithm the digest that made the hash.
	 * @param paddingCheck whether to check the signature against the public key before returning it.
	 * @param createSignerId whether the signature is to carry an identifier of the signer, where the key has one.
	 * @return the signature, as long as the modulus.
	 */
	byte[] sign(byte[] hash, byte[] digestInfo, HashAlgorithm hashAlgorithm, boolean paddingCheck, boolean createSignerId)
			throws ServiceException;
}
