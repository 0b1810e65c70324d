package welroren.secsignerext;

/**
 * An action of an authentication session: the user signs a document hash on the mobile device. The
 * signature is recorded on the action when the device returns it; callers read it once the session
 * is authenticated.
 */
public class SignDocumentAction extends TwoFactorAuthAction {

	/** The document data (hash) the user is asked to sign. */
	private final byte[] documentData;

	/** The hash algorithm of the document data, e.g. "SHA-256". */
	private final String hashAlgorithm;

	/** The signature the device returned, null until then. */
	private byte[] signature;

	public SignDocumentAction(byte[] documentData, String hashAlgorithm) {
		this.documentData = documentData;
		this.hashAlgorithm = hashAlgorithm;
	}

	public byte[] getDocumentData() {
		return documentData;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	/** The signature the device returned over the document data, null while none was returned. */
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
