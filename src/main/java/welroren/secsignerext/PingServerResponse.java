package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link PingServerRequest}: its status code and message.
 */
public class PingServerResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public PingServerResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
