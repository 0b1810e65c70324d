package welroren.secsignerext;

import java.sql.Connection;

/**
 * One document to be signed, by a sign unit, a remote provider or the PKI server: the data, the
 * hash a signature is made over (SHA-256 of the data), and the signature once made.
 */
public class SignatureRequest {

	private final byte[] document;

	private final HashAlgorithm hashAlgorithm = new HashUtils();

	private byte[] hash;

	private String documentName;

	private byte[] signature;

	/**
	 * @param document the data to be signed.
	 * @param connection the connection of the request that prepares the signature; the request
	 *          keeps no database state.
	 */
	public SignatureRequest(byte[] document, Connection connection) {
		this.document = document;
	}

	/** The data to be signed. */
	public byte[] getDocument() {
		return document;
	}

	/** The hash the signature is made over: the hash of the data with {@link #getHashAlgorithm()}. */
	public byte[] getHash() {
		if (null == hash) {
			hash = DigestEncoder.encode(document, hashAlgorithm);
		}
		return hash;
	}

	public HashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/** The signature over the hash, or null while it is not made yet. */
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
