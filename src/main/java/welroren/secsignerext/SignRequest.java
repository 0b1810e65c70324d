package welroren.secsignerext;

/**
 * Holds an outstanding pending signature request using the cloud signature consortium API.
 * The signature is calculated remotely, but the user has to approve the signature on the credential
 * provider web site. When the user has approved the signature, the calling process must fetch the signatures
 * via the fetchSignatures method of CloudSigConsortiumApi.
 *
 */
public class SignRequest {

	/**
	 * Member variables.
	 */
	private SignatureRequest[] documents;
	/**
	 * This is the browser authorization URL. It is set only by the constructor.
	 */
	private String url;
	private String state;
	private String credentialId;
	/**
	 * This is the PKCE verifier. It must survive until the authorization code is exchanged, or the
	 * token request cannot be completed.
	 */
	private String codeVerifier;
	/**
	 * OCSP responses accumulate across all signDoc responses of one request.
	 */
	private byte[][] ocspResponses;
	/**
	 * This is set by markCompleted and never reset.
	 */
	private boolean completed;
	/**
	 * There are no setters for this field, timestamped or errorMessage, so they keep their
	 * defaults of false and null.
	 */
	private boolean signatureValid;
	private boolean timestamped;
	private String errorMessage;

	/**
	 *
	 * @param documents The documents to sign (hashes, signatures, etc.)
	 * @param url The authorization URL for the signature.
	 * @param codeVerifier Value for exchanging the token for the signed hash using the authorization code.
	 */
	public SignRequest(String url, SignatureRequest[] documents, String codeVerifier) {
		this.url = url;
		this.documents = documents;
		this.codeVerifier = codeVerifier;
	}

	/**
	 * @return the documents
	 */
	public SignatureRequest[] getDocuments() {
		// This returns the array itself. Signatures fetched later are written into its elements.
		return documents;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the credentialId
	 */
	public String getCredentialId() {
		return credentialId;
	}

	/**
	 * @param credentialId the credentialId to set
	 */
	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	/**
	 * @return the codeVerifier
	 */
	public String getCodeVerifier() {
		return codeVerifier;
	}

	/**
	 * @param ocspResponses the ocspResponses to set
	 */
	public void setOcspResponses(byte[][] ocspResponses) {
		this.ocspResponses = ocspResponses;
	}

	/**
	 * @return the ocspResponses
	 */
	public byte[][] getOcspResponses() {
		return ocspResponses;
	}

	/**
	 * Clients of a signature request may set this request as completed.
	 */
	public void markCompleted() {
		this.completed = true;
	}

	/**
	 * @return the completed
	 */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * @return the signatureValid
	 */
	public boolean isSignatureValid() {
		return signatureValid;
	}

	/**
	 * @return the timestamped
	 */
	public boolean isTimestamped() {
		return timestamped;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
