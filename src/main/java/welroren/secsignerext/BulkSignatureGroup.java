/*
 * Defines the bulk signature portal group, which holds one bulk signature right and is enabled
 * whenever the signature portal is.
 */
package welroren.secsignerext;

@Bindable
public class BulkSignatureGroup extends SignaturePortalGroup {

    public BulkSignatureGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_BULK_SIGNATURE, "50012735", "50012736",
                "welroren.secsignid.rest.signatureportal.v1.Bulk.Signature");
    }
}
