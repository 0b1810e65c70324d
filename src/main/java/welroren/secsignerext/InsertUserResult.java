package welroren.secsignerext;

import welroren.pintan.bo.Pin;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

/**
 * The outcome of {@link UserIdManager#insertUserRequest}: status, the new user id and, for a PIN
 * account, its PIN data; whether a certificate was accepted although OCSP answered "unknown".
 */
public class InsertUserResult extends SecPKIResponse {
    private static final long serialVersionUID = 1L;

    private UserId userId;
    private Pin pin;
    private boolean ocspUnknown;

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    public Pin getPin() {
        return pin;
    }

    public void setPin(Pin pin) {
        this.pin = pin;
    }

    /** Records that a certificate's revocation state was unknown and accepted. */
    public void markOcspUnknown() {
        this.ocspUnknown = true;
    }

    public boolean isOcspUnknown() {
        return ocspUnknown;
    }
}
