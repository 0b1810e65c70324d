package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the list of users, persons and certificates.
 */
public class UserPersonCertListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public UserPersonCertListResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
