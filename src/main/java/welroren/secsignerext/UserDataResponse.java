package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link UserDataRequest}: its status code and message.
 */
public class UserDataResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public UserDataResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
