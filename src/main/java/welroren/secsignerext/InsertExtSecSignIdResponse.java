package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link InsertExtSecSignIdRequest}: its status code and message.
 */
public class InsertExtSecSignIdResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InsertExtSecSignIdResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
