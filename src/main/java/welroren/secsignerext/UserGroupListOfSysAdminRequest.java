package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for the user group list of the system administrator.
 */
public class UserGroupListOfSysAdminRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 100009L;

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance; this request carries no data of its own.
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserGroupListOfSysAdmin";
    }

    /**
     * Returns the corresponding response.
     *
     * @param pErrorCode the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pErrorCode, String pErrorText) {
        // Always pairs this request with a UserGroupListOfSysAdminResponse.
        return new UserGroupListOfSysAdminResponse(pErrorCode, pErrorText);
    }

}
