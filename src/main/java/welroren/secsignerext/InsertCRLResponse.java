package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the insertion of a certificate revocation list.
 */
public class InsertCRLResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InsertCRLResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
