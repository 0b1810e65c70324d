package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the log level request of the PKI server.
 */
public class GetPkiLogLevelResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public GetPkiLogLevelResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
