/*
 * Defines the local advanced signature portal group, which holds one right and follows the portal
 * flag.
 */
package welroren.secsignerext;

public class LocalAdvancedSignatureGroup extends SignaturePortalGroup {

    public LocalAdvancedSignatureGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_LOCAL_ADVANCED_SIGNATURE, "50012585", "50012586",
                "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature");
    }
}
