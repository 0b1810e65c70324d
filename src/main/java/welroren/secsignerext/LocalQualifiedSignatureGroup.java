/*
 * Defines the local qualified signature portal group, which holds one right and follows the portal
 * flag.
 */
package welroren.secsignerext;

public class LocalQualifiedSignatureGroup extends SignaturePortalGroup {

    public LocalQualifiedSignatureGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_LOCAL_QUALIFIED_SIGNATURE, "50012593", "50012594",
                "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature");
    }
}
