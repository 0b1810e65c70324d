package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link LoginRequest}: its status code and message.
 */
public class LoginResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public LoginResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
