package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link InsertAlertAdminRequest}: its status code and message.
 */
public class InsertAlertAdminResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InsertAlertAdminResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
