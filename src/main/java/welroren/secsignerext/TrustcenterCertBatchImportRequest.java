package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to import a certificate batch.
 */
public class TrustcenterCertBatchImportRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100005L;

    /** The certification batch. */
    private byte[] certBatch;

    /** Performs a validation check. */
    private boolean validate = true;

    /** Checks the certificate's status. */
    private boolean checkRevocation = true;

    /**
     * Sets the certificate batch.
     * @param pCertBatch the certificate batch
     */
    public void setCertBatch(byte[] pCertBatch) {
        // Keeps the given array itself, so later changes by the caller show in this request.
        this.certBatch = pCertBatch;
    }

    /**
     * Returns the certificate batch.
     * @return the certificate batch
     */
    public byte[] getCertBatch() {
        // Returns the stored array, not a copy.
        return this.certBatch;
    }

    /**
     * Should the certificates be validated.
     * @return <code>true</code> for a certificate validation check
     */
    public boolean isValidate() {
        // Stays true unless the field is changed.
        return this.validate;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqImportCertBatch";
    }

    /**
     * Returns the corresponding response.
     *
     * @param pError     the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pError, String pErrorText) {
        // Always pairs this request with a TrustcenterCertBatchImportResponse.
        return new TrustcenterCertBatchImportResponse(pError, pErrorText);
    }

}
