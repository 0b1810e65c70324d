package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportHashTreesRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100006L;

    /**
     * Held as a single string, stored exactly as given.
     */
    private String hashTrees;

    public void setHashTrees(String pHashTrees) {
        hashTrees = pHashTrees;
    }

    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqImportHashTrees";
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
        // Always pairs this request with an ImportHashTreesResponse.
        return new ImportHashTreesResponse(pErrorCode, pErrorText);
    }

}
