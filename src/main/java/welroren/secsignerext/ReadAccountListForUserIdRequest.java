package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Responsible for retrieving an account list for a given user ID.
 */
public class ReadAccountListForUserIdRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100007L;

    /** The user ID. */
    private Integer userId;

    /**
     * Sets the user ID.
     * @param pUserId the user ID
     */
    public void setUserId(Integer pUserId) {
        // The ID is boxed, so null is accepted and is also the value when this setter is never
        // called.
        this.userId = pUserId;
    }

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqReadAccountListForUserId";
    }

    /**
     * Returns the corresponding response.
     * @param error the error code
     * @param errorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int error, String errorText) {
        // Always pairs this request with a ReadAccountListForUserIdResponse that holds the given
        // code and text.
        return new ReadAccountListForUserIdResponse(error,errorText);
    }

}
