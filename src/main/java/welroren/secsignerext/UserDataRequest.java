package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for the user data.
 */
public class UserDataRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100006L;

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance; this request carries no data of its own.
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserData";
    }

    /**
     * Returns the corresponding response.
     * @param error the error code
     * @param errorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int error, String errorText) {
        // Always pairs this request with a UserDataResponse that holds the given code and text.
        return new UserDataResponse(error, errorText);
    }

}
