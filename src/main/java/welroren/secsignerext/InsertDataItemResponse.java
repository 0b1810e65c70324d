package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link InsertDataItemRequest}: its status code and message.
 */
public class InsertDataItemResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InsertDataItemResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
