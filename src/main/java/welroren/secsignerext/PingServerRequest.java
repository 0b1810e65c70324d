package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to ping the server.
 */
public class PingServerRequest extends SecPKIRequest {

    /** Serialization runtime ID. */
    private static final long serialVersionUID = 100003L;

    /**
     * Returns the name of the request.
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance; this request carries no data of its own.
        return "welroren.secappserver.pki.ControlSecAppServer.pingServer";
    }

    /**
     * Returns the corresponding response.
     * @param pError the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pError, String pErrorText) {
        // Always pairs this request with a PingServerResponse that holds the given code and text.
        return new PingServerResponse(pError, pErrorText);
    }

}
