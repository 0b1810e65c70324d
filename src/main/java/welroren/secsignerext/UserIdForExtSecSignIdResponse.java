package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link UserIdForExtSecSignIdRequest}: its status code and message.
 */
public class UserIdForExtSecSignIdResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public UserIdForExtSecSignIdResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
