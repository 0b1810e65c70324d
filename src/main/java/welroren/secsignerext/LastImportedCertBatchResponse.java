package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the request for the last imported certificate batch.
 */
public class LastImportedCertBatchResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public LastImportedCertBatchResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
