package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for logging in.
 */
public class LoginRequest extends SecPKIRequest {

    /**
     * Serialization runtime ID.
     */
    private static final long serialVersionUID = 100010L;

    /**
     * Session ID.
     */
    protected Integer sessionId;

    /**
     * Sets the session ID.
     * @param pSessionId the session ID
     */
    public void setSessionId(Integer pSessionId) {
        // Stored as given. A null value is accepted and clears any earlier session ID.
        this.sessionId = pSessionId;
    }

    /**
     * Returns the session ID.
     * @return the session ID
     */
    public Integer getSessionId() {
        // Returns null until a session ID has been set.
        return this.sessionId;
    }

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.login";
    }

    /**
     * Returns the corresponding response.
     * @param pError the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pError, String pErrorText) {
        // Always pairs this request with a LoginResponse that holds the given code and text.
        return new LoginResponse(pError, pErrorText);
    }

}
