package welroren.secsignerext;

/**
 * One tuple of a {@link SignatureHashes} batch: the hash of a signed document as the caller sent
 * it (Base64), the signature over it and optionally the id of the document.
 */
public class SignatureHashEntry {

	/** The document hash as the caller sent it, Base64 encoded. */
	private final String hash;

	/** The signature (e.g. CMS) over the document hash. */
	private final byte[] signature;

	/** The id of the signed document, or null. */
	private final Long documentId;

	/**
	 * @param hash the document hash, Base64 encoded.
	 * @param signature the signature over the document hash.
	 * @param documentId the id of the signed document, or null.
	 */
	public SignatureHashEntry(String hash, byte[] signature, Long documentId) {
		this.hash = hash;
		this.signature = signature;
		this.documentId = documentId;
	}

	/** @return the document hash as the caller sent it, to match the result to the tuple. */
	public String getHash() {
		return hash;
	}

	/** @return the decoded document hash. */
	public byte[] getDocumentHash() {
		return null == hash ? null : Base64Util.decode(hash);
	}

	public byte[] getSignature() {
		return signature;
	}

	public Long getDocumentId() {
		return documentId;
	}
}
