package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the merging of signatures.
 */
public class MergeSignaturesResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public MergeSignaturesResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
