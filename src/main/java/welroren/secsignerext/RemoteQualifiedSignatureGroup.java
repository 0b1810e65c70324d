package welroren.secsignerext;

/**
 * Remote qualified signatures.
 */
public class RemoteQualifiedSignatureGroup extends SignaturePortalGroup {

    public RemoteQualifiedSignatureGroup () {
        super(DefaultUserGroupName.SIGNATURE_GROUP_REMOTE_QUALIFIED_SIGNATURE, // id + name
                "50012583", // pin id
                "50012584", // date id
                "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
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
