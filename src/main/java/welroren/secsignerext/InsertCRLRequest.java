package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Responsible for inserting a certificate revocation list.
 */
public class InsertCRLRequest extends SecPKIRequest {

    /**
     * Serialization runtime ID.
     */
    private static final long serialVersionUID = 100013L;

    /** The CRL. */
    private byte[] crl;

    /** The CRL number. */
    private Integer crlNumber;

    /**
     * Sets the CRL.
     *
     * @param crl the CRL
     */
    public void setCrl(byte[] crl) {
        // Keeps the given array itself, so later changes by the caller show in this request.
        this.crl = crl;
    }

    /**
     * Sets the CRL number.
     * @param crlNumber the CRL number
     */
    public void setCrlNumber(Integer crlNumber) {
        // The number is boxed, so null is accepted and is also the value when this setter is never
        // called.
        this.crlNumber = crlNumber;
    }

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertCRL";
    }

    /**
     * Returns the corresponding response.
     * @param pError the error code
     * @param pErrorString the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pError, String pErrorString) {
        // Always pairs this request with an InsertCRLResponse.
        return new InsertCRLResponse(pError, pErrorString);
    }

}
