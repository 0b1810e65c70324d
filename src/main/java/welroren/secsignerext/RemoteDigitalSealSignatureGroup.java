package welroren.secsignerext;

/**
 * Remote digital seal signatures.
 */
public class RemoteDigitalSealSignatureGroup extends SignaturePortalGroup {

    public RemoteDigitalSealSignatureGroup () {
        super(DefaultUserGroupName.SIGNATURE_GROUP_REMOTE_DIGITAL_SEAL_SIGNATURE, // id + name
                "50012597", // pin id
                "50012598", // date id
                "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
    }

    /**
     * Both the superclass check and the remote signature addon must pass. With the addon off, this
     * always returns false.
     */
    @Override
    protected boolean shouldCheck(RequestContext rc) {
        // check also if the ADDON is enabled
        return super.shouldCheck(rc) && rc.getFeatures().isRemoteSignatureAddonEnabled();
    }
}
