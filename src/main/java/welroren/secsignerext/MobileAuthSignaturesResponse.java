package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the mobile authentication signatures request.
 */
public class MobileAuthSignaturesResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public MobileAuthSignaturesResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
