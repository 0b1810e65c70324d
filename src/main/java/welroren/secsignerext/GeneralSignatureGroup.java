/*
 * Defines the general signature portal group, which holds one general signature right and follows
 * the signature portal flag.
 */
package welroren.secsignerext;

public class GeneralSignatureGroup extends SignaturePortalGroup {

    public GeneralSignatureGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_GENERAL_SIGNATURE, "70004243", "70004244",
                "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature");
    }
}
