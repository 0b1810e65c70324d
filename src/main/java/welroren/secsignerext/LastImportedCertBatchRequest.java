package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for the last imported certificate batch.
 */
public class LastImportedCertBatchRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 100005L;

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance; this request carries no data of its own.
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqLastImportedCertBatch";
    }

    /**
     * Returns the corresponding response.
     * @param pErrorCode the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pErrorCode, String pErrorText) {
        // Always pairs this request with a LastImportedCertBatchResponse that holds the given code
        // and text.
        return new LastImportedCertBatchResponse(pErrorCode,pErrorText);
    }

}
