package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link ReadAccountListForUserIdRequest}: its status code and message.
 */
public class ReadAccountListForUserIdResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public ReadAccountListForUserIdResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
