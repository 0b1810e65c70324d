package welroren.secsignerext;

import java.text.ParseException;

/**
 * A sign-me identity verification process (identityVerificationProcess node): the identity it
 * creates or checks, and the signer status read with it.
 */
public class IdentityVerificationProcess {

    private final String identityId;
    private SignerStatus signerStatus;

    /**
     * @param node the identityVerificationProcess node.
     * @param verificationType the verification type the process was asked for.
     * @throws InvalidInputException when the node has no process ID.
     */
    public IdentityVerificationProcess(XmlElement node, String verificationType) throws InvalidInputException {
        try {
            if (null == SignMeResult.text(node, "identityVerificationProcessId")) {
                throw new InvalidInputException("The sign-me identity verification process (" + verificationType + ") has no ID: " + node);
            }
            identityId = SignMeResult.text(node, "identityId");
        } catch (ParseException e) {
            throw new InvalidInputException("Cannot read the sign-me identity verification process: " + e.getMessage());
        }
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setSignerStatus(SignerStatus signerStatus) {
        this.signerStatus = signerStatus;
    }
}
