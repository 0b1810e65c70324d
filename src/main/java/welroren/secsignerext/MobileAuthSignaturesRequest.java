package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Carries no fields of its own, only what the base request holds.
 */
public class MobileAuthSignaturesRequest extends SecPKIRequest {

    /**
     * Serialization runtime ID.
     */
    private static final long serialVersionUID = 20250714001L;


    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.SignaturePortalSecAppServer.reqMobileAuthSignatures";
    }

    /**
     * Returns the corresponding response.
     *
     * @param pError     the error value
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pError, String pErrorText) {
        // Always pairs this request with a MobileAuthSignaturesResponse.
        return new MobileAuthSignaturesResponse(pError, pErrorText);
    }
}
