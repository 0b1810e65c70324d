package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to the exchange of incremental hash trees.
 */
public class IncrHashTreeExchangeResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public IncrHashTreeExchangeResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
