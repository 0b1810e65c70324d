package welroren.secsignerext;

/**
 * Services used for a SignatureVerification.
 */
public class SignatureVerificationGroup extends SignaturePortalGroup {

    /**
     * Uses the superclass check unchanged. DirectSignatureVerificationWorkflowPreset uses the same
     * service.
     */
    public SignatureVerificationGroup () {
        super(DefaultUserGroupName.SIGNATURE_GROUP_SIGNATURE_VERFIFICATION, // id + name
              "50012711", // pin id
              "50012712", // date id
              "welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
    }
}
