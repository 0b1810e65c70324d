package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link InsertContactRequest}: its status code and message.
 */
public class InsertContactResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InsertContactResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
