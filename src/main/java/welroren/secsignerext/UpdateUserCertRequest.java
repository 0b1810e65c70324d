package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to add or replace a certificate of a user ID ({@link UserIdManager#updateUserCertificate}).
 */
public class UpdateUserCertRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20261217403L;

    /**
     * The user ID whose certificate changes; required.
     */
    private Long userIdId;

    /**
     * The type of the certificate (signature, authentication, decryption, attribute).
     */
    private Integer certificateTypeId;

    /**
     * Where the certificate comes from.
     */
    private Integer certSourceId;

    /**
     * The certificate profile of the certificate.
     */
    private Long certProfileId;

    /**
     * The certificate (DER).
     */
    private byte[] certificate;

    /**
     * Whether the certificate becomes the user's default certificate of its type.
     */
    private boolean setDefaultCertificate;

    /**
     * Whether a certificate whose OCSP status is "unknown" is accepted.
     */
    private boolean allowOcspUnknown;

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Integer getCertificateTypeId() {
        return certificateTypeId;
    }

    public void setCertificateTypeId(Integer certificateTypeId) {
        this.certificateTypeId = certificateTypeId;
    }

    public Integer getCertSourceId() {
        return certSourceId;
    }

    public void setCertSourceId(Integer certSourceId) {
        this.certSourceId = certSourceId;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public boolean isSetDefaultCertificate() {
        return setDefaultCertificate;
    }

    public void setSetDefaultCertificate(boolean setDefaultCertificate) {
        this.setDefaultCertificate = setDefaultCertificate;
    }

    public boolean isAllowOcspUnknown() {
        return allowOcspUnknown;
    }

    public void setAllowOcspUnknown(boolean allowOcspUnknown) {
        this.allowOcspUnknown = allowOcspUnknown;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserId";
    }

    @Override
    public SecPKIResponse getErrorResponse(int code, String text) {
        UserCertUpdateResult result = new UserCertUpdateResult();
        result.setStatusCode(code);
        result.setStatusMsg(text);
        return result;
    }
}
