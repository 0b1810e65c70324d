package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link AccountListRequest}: its status code and message.
 */
public class AccountListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public AccountListResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
