package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link InsertUserRequest}: its status code and message.
 */
public class InsertUserResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InsertUserResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
