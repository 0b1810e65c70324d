package welroren.secsignerext;

/**
 * Services used to perform local simple signatures.
 */
public class LocalSimpleSignatureGroup extends SignaturePortalGroup {

    /**
     * There is no shouldCheck override, so the superclass decides.
     * DirectSimpleSignatureWorkflowPreset uses the same service.
     */
    public LocalSimpleSignatureGroup () {
        super(DefaultUserGroupName.SIGNATURE_GROUP_LOCAL_SIMPLE_SIGNATURE, // id + name
              "50012587", // pin id
              "50012588", // date id
              "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
    }
}
