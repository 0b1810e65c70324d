package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the initialization of the PKI server.
 */
public class InitSecPKIServerResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InitSecPKIServerResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
