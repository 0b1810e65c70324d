package welroren.secsignerext;

import java.util.Date;

/**
 * The verification state of a signer identity at a remote signature provider: its level (null
 * when not lawfully verified) and until when it holds.
 */
public class IdentityVerificationData {

    private final VerificationStatus status;
    private final Date validUntil;

    public IdentityVerificationData(VerificationStatus status, Date validUntil) {
        this.status = status;
        this.validUntil = validUntil;
    }

    public VerificationStatus getStatus() {
        return status;
    }

    public Date getValidUntil() {
        return validUntil;
    }
}
