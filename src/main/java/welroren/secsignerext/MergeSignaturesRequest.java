package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to merge signatures.
 */
public class MergeSignaturesRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100006L;

    /** The signatures. */
    private byte[][] signatures;

    /** The signature payload. */
    private byte[] payload;


    /**
     * Sets the signatures.
     * @param pSignatures the signatures
     */
    public void setSignatures(byte[][] pSignatures) {
        // Keeps the given outer array itself, so later changes by the caller, to it or to its
        // inner arrays, show in this request.
        this.signatures = pSignatures;
    }

    /**
     * Returns the signatures.
     * @return the signatures
     */
    public byte[][] getSignatures() {
        // Returns the stored array, not a copy.
        return this.signatures;
    }

    /**
     * Sets the payload.
     * @param payload the signature payload.
     */
    public void setPayload(byte[] payload) {
        // Stored by reference, like the signatures.
        this.payload = payload;
    }

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqMergeSignatures";
    }

    /**
     * Returns the corresponding response.
     * @param pError the error value
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pError, String pErrorText) {
        // Always pairs this request with a MergeSignaturesResponse.
        return new MergeSignaturesResponse(pError,pErrorText);
    }

}
