package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link ImportDataItemListRequest}: its status code and message.
 */
public class ImportDataItemListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public ImportDataItemListResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
