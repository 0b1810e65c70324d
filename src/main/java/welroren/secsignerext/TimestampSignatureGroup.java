/*
 * Sets up the timestamp signature group with its name constant, two code strings and a single
 * entry, TimeStamp.Signature.
 */
package welroren.secsignerext;

public class TimestampSignatureGroup extends SignaturePortalGroup {

    public TimestampSignatureGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_TIMESTAMP_SIGNATURE,
                "50012702",
                "50012703",
                // Functions
                "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature"
        );
    }
}
