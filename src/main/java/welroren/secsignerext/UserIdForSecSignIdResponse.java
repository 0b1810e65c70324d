package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link UserIdForSecSignIdRequest}: its status code and message.
 */
public class UserIdForSecSignIdResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public UserIdForSecSignIdResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
