package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the import of archive hash trees.
 */
public class ImportHashTreesResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public ImportHashTreesResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
