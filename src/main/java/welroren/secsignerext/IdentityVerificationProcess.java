package welroren.secsignerext;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * A sign-me identity verification process (identityVerificationProcess node): the identity it
 * creates or checks, and the signer status read with it. A process built without a node stands
 * for a request the provider started no process for (see {@link #setStatus}).
 */
public class IdentityVerificationProcess {

    private final String identityId;
    private final String identificationId;
    private final String identificationType;
    private final String processUrl;
    private final String dateValid;
    private IdentificationStatus status;
    private SignerStatus signerStatus;

    /** A process the provider did not start; its status says why. */
    public IdentityVerificationProcess() {
        identityId = null;
        identificationId = null;
        identificationType = null;
        processUrl = null;
        dateValid = null;
    }

    /**
     * @param node the identityVerificationProcess node.
     * @param verificationType the verification type the process was asked for.
     * @throws InvalidInputException when the node has no process ID.
     */
    public IdentityVerificationProcess(XmlElement node, String verificationType) throws InvalidInputException {
        try {
            identificationId = SignMeResult.text(node, "identityVerificationProcessId");
            if (null == identificationId) {
                throw new InvalidInputException("The sign-me identity verification process (" + verificationType + ") has no ID: " + node);
            }
            identityId = SignMeResult.text(node, "identityId");
            processUrl = SignMeResult.text(node, "identityVerificationProcessURL");
            dateValid = SignMeResult.text(node, "validUntil");
        } catch (ParseException e) {
            throw new InvalidInputException("Cannot read the sign-me identity verification process: " + e.getMessage());
        }
        identificationType = verificationType;
        status = IdentificationStatus.STARTED;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setSignerStatus(SignerStatus signerStatus) {
        this.signerStatus = signerStatus;
    }

    public SignerStatus getSignerStatus() {
        return signerStatus;
    }

    /** The provider's ID of the process, or null when none was started. */
    public String getIdentificationId() {
        return identificationId;
    }

    /** The verification type the process was asked for, or null. */
    public String getIdentificationType() {
        return identificationType;
    }

    /**
     * The URL the person verifies the identity at: the process's own, else the URL template of the
     * signer status read with it; null when there is neither.
     */
    public String getProcessUrl() {
        if (null != processUrl || null == signerStatus) {
            return processUrl;
        }
        return signerStatus.getRedirectUrlTemplate();
    }

    /** Until when the process can be completed, as the provider wrote it, or null. */
    public String getDateValid() {
        return dateValid;
    }

    public IdentificationStatus getStatus() {
        return status;
    }

    public void setStatus(IdentificationStatus status) {
        this.status = status;
    }

    /** Whether the person is already lawfully identified at the provider (by the signer status read with the process). */
    public boolean isIdentified() {
        return null != signerStatus && signerStatus.isIdentityVerified();
    }

    /**
     * The process as the signature portal receives it: identificationid, identificationtype,
     * identityid, status and, when one was read, the values of the signer status (signerstatus).
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();
        map.put("identificationid", identificationId);
        map.put("identificationtype", identificationType);
        map.put("identityid", identityId);
        map.put("status", null == status ? null : status.name());
        if (null != signerStatus) {
            map.put("signerstatus", signerStatus.getStatusMap());
        }
        return map;
    }
}
