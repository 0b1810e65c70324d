package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of inserting a user for an existing person: status, and whether a certificate was
 * accepted although OCSP answered "unknown".
 */
public class InsertUserAltResult extends SecPKIResponse {
    private static final long serialVersionUID = 1L;

    private boolean ocspUnknown;

    /** Records that a certificate's revocation state was unknown and accepted. */
    public void markOcspUnknown() {
        this.ocspUnknown = true;
    }

    public boolean isOcspUnknown() {
        return ocspUnknown;
    }
}
