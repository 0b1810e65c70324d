package welroren.secsignerext;

/**
 * One signature request to Swisscom (AIS, or AIS through the MAB): the documents whose hashes are
 * signed, the ids the request is known by, and its state: pending (with the ID to poll and the
 * URL the signer approves at), signed, timed out, cancelled or failed.
 */
public class SwisscomSession {

	private final String reference;
	private final String credentialId;
	private final String claimedIdentity;
	private final boolean onDemand;
	private final SignatureRequest[] documents;
	private final String codeVerifier;
	private String pendingRequest;
	private String redirectUrl;
	private String requestUri;
	private String state;
	private boolean completed;
	private boolean timedOut;
	private boolean cancelled;
	private String errorCode;
	private byte[][] ocspResponses;
	private String loginHint;
	private String authMethod;
	private String authorizationCode;

	/**
	 * @param reference the request ID (AIS) or client session ID (MAB) the response must echo.
	 * @param credentialId the MAB credential ID, or null.
	 * @param claimedIdentity the AIS claimed identity, or null.
	 * @param onDemand whether an on-demand certificate is requested.
	 * @param codeVerifier the PKCE code verifier of a MAB request, or null.
	 */
	public SwisscomSession(String reference, String credentialId, String claimedIdentity, boolean onDemand,
			SignatureRequest[] documents, String codeVerifier) {
		this.reference = reference;
		this.credentialId = credentialId;
		this.claimedIdentity = claimedIdentity;
		this.onDemand = onDemand;
		this.documents = documents;
		this.codeVerifier = codeVerifier;
	}

	public String getReference() {
		return reference;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public String getClaimedIdentity() {
		return claimedIdentity;
	}

	public boolean isOnDemand() {
		return onDemand;
	}

	public SignatureRequest[] getDocuments() {
		return documents;
	}

	public String getCodeVerifier() {
		return codeVerifier;
	}

	/** The request is pending under the ID to poll with; the signer approves at the URL (null for none). */
	public void setPending(String pendingRequest, String redirectUrl) {
		this.pendingRequest = pendingRequest;
		this.redirectUrl = redirectUrl;
	}

	/** The async.ResponseID (AIS) or client session ID (MAB) of a pending request, else null. */
	public String getPendingRequest() {
		return pendingRequest;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	/** Every document has its signature. */
	public void markSigned() {
		this.completed = true;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Ends the session when its process is released: a request not yet signed counts as cancelled. */
	public void close() {
		if (!completed) {
			this.cancelled = true;
		}
	}

	/** The error message Swisscom answered with. */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setOcspResponses(byte[][] ocspResponses) {
		this.ocspResponses = ocspResponses;
	}

	public byte[][] getOcspResponses() {
		return ocspResponses;
	}

	/** The identifier (e.g. the mobile number) of the MAB login hint, or null. */
	public void setLoginHint(String loginHint) {
		this.loginHint = loginHint;
	}

	public String getLoginHint() {
		return loginHint;
	}

	/** The namespace of the authentication method the signer used at the MAB, once known. */
	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	/** The OIDC authorization code the MAB redirected the signer back with, or null while none came. */
	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}
}
