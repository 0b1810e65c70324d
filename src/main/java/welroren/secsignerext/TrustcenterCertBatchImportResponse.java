package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the import of a trust center certificate batch.
 */
public class TrustcenterCertBatchImportResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public TrustcenterCertBatchImportResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
