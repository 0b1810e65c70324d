package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.IncrHashTree;

public class IncrHashTreeExchangeRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100006L;

    private IncrHashTree hashTree;

    public void setHashTree(IncrHashTree value) {
        // Keeps the given object itself, so later changes by the caller show through.
        hashTree = value;
    }

    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.exchangeIncrHashTree";
    }

    /**
     * Returns the corresponding response.
     *
     * @param error the error code
     * @param errorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int error, String errorText) {
        // Always pairs this request with an IncrHashTreeExchangeResponse.
        return new IncrHashTreeExchangeResponse(error, errorText);
    }

}
