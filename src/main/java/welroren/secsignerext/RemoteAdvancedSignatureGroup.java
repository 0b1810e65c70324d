package welroren.secsignerext;

/**
 * Remote advanced signatures.
 */
public class RemoteAdvancedSignatureGroup extends SignaturePortalGroup {

    public RemoteAdvancedSignatureGroup () {
        super(DefaultUserGroupName.SIGNATURE_GROUP_REMOTE_ADVANCED_SIGNATURE, // id + name
                "50012599", // pin id
                "50012600", // date id
                "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature");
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
