package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * The outcome of a certificate update of a user id: status, the user id, its certificates
 * afterwards, and whether a certificate was accepted although OCSP answered "unknown".
 */
public class UserCertUpdateResult extends SecPKIResponse {
    private static final long serialVersionUID = 1L;

    private UserId userId;
    private UserCertificate[] userCertificates;
    private boolean ocspUnknown;

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    public UserCertificate[] getUserCertificates() {
        return userCertificates;
    }

    public void setUserCertificates(UserCertificate[] userCertificates) {
        this.userCertificates = userCertificates;
    }

    /** Records that a certificate's revocation state was unknown and accepted. */
    public void markOcspUnknown() {
        this.ocspUnknown = true;
    }

    public boolean isOcspUnknown() {
        return ocspUnknown;
    }
}
