package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to insert a user for an existing person.
 */
public class InsertUserForExistingPersonRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 201511020001L;

	/**
	 * Defaults to true for every new request. This class has no accessor for it.
	 */
	private boolean active = true;

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.insertUserForExistingPerson";
    }

    /**
     * Returns the corresponding response.
     * @param pErrorCode the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pErrorCode, String pErrorText) {
        // Always pairs this request with an InsertUserForExistingPersonResponse that holds the
        // given code and text.
        return new InsertUserForExistingPersonResponse(pErrorCode,pErrorText);
    }

}
