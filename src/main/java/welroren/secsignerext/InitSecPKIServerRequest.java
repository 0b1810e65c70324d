package welroren.secsignerext;

import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InitSecPKIServerRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100006L;

    private List<ServerInitEntry> entries;

    public void setEntries(List<ServerInitEntry> pEntries) {
        // Keeps the caller's list itself, so entries added or removed later show in this request.
        entries = pEntries;
    }

    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqInitSecPKIServer";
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
        // Always pairs this request with an InitSecPKIServerResponse.
        return new InitSecPKIServerResponse(pErrorCode, pErrorText);
    }

}
