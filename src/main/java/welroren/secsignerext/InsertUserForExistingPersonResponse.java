package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link InsertUserForExistingPersonRequest}: its status code and message.
 */
public class InsertUserForExistingPersonResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InsertUserForExistingPersonResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
