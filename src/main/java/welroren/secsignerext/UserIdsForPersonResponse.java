package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link UserIdsForPersonRequest}: its status code and message.
 */
public class UserIdsForPersonResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public UserIdsForPersonResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
