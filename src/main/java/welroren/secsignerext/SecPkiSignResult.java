package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.DocumentSig;

/**
 * The PKI server's answer to a signature request (ReqSign): the status and, on success, the documents of the request
 * in their order, each with its signature (and signed document) filled in.
 */
public class SecPkiSignResult extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    private DocumentSig[] documentSigs;

    /** A failed request: the status code is not 0. */
    public SecPkiSignResult(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    /** A successful request with the signed documents. */
    public SecPkiSignResult(DocumentSig[] documentSigs) {
        super(0, "OK");
        this.documentSigs = documentSigs;
    }

    /** The signed documents in the order of the request; null when the request failed. */
    public DocumentSig[] getDocumentSigs() {
        return documentSigs;
    }
}
