/*
 * Defines the local digital seal signature portal group, which holds one right and follows the
 * portal flag.
 */
package welroren.secsignerext;

public class LocalDigitalSealSignatureGroup extends SignaturePortalGroup {

    public LocalDigitalSealSignatureGroup() {

        super(DefaultUserGroupName.SIGNATURE_GROUP_LOCAL_DIGITAL_SEAL_SIGNATURE, "50012589", "50012590",
                "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
    }
}
