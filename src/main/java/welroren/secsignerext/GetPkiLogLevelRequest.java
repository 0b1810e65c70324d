/*
 * Request that names the remote getPKILogLevel operation.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetPkiLogLevelRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100015L;


    private int level;

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getPKILogLevel";
    }

    @Override
    public SecPKIResponse getErrorResponse(int a_errorCode, String a_errorMessage) {
        // Builds the typed error response for this request, carrying the given code and message.
        return new GetPkiLogLevelResponse(a_errorCode, a_errorMessage);
    }
}
